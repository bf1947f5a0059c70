/*
 * First step of a step-counter profile flow: it shows a wheel of birth years and opens the height
 * step on Next. Back and Previous both close it.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.views.WheelView;

import java.util.ArrayList;
import java.util.List;

import app.util.TimeUtil;

public class StepsSettingAgeActivity extends Activity implements OnClickListener {

	private TextView titleView;
	private ImageView backButton;
	private WheelView wheelView;
	private Button nextButton;
	private Button lastButton;


	
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("计步人资料设置");
		lastButton = (Button) findViewById(R.id.btn_last_step);
		nextButton = (Button) findViewById(R.id.btn_next_step);
		backButton = (ImageView) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);


	}
	private void initYearWheel(){
		wheelView=(WheelView) findViewById(R.id.wheelview);
		String currentDate=TimeUtil.getCurrentDate();
		// The year is taken from the first four characters of the current date. The wheel then
		// lists 51 years, from 50 years earlier up to the current year, oldest first.
		int year=Integer.parseInt(currentDate.substring(0, 4));
		List<String> numbers=new ArrayList<String>();
		int firstYear=year-50;
		int lastYear=year;
		for(int i=firstYear;i<=lastYear;i++){
			numbers.add(String.valueOf(i));
		}
		wheelView.setItems(numbers);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
		// Back and Previous both just close this step, which returns to whatever screen opened it.
		case R.id.btn_last_step:
			
			finish();
			break;
		case R.id.btn_next_step:
			Intent it=new Intent(StepsSettingAgeActivity.this,StepsSettingHeightActivity.class);
			startActivity(it);
			break;
		
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_steps_setting_age);
		
		initViews();
		initYearWheel();


	}

	
}
