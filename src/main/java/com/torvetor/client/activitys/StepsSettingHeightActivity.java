/*
 * Second step of the step-counter profile flow: it shows a wheel of heights and opens the weight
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

public class StepsSettingHeightActivity extends Activity implements OnClickListener {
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
	private void initHeightWheel(){
		wheelView=(WheelView) findViewById(R.id.wheelview);
		List<String> numbers=new ArrayList<String>();
		int firstHeight=120;
		int lastHeight=230;
		// Steps of 10 from 120 to 230 inclusive give 12 entries: 120, 130, and so on up to 230.
		for(int i=firstHeight;i<=lastHeight;i=i+10){
			numbers.add(String.valueOf(i));
		}
		wheelView.setItems(numbers);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
		// Back and Previous both close this step, which returns to the age step when that step
		// opened it.
		case R.id.btn_last_step:
			finish();
			break;
		case R.id.btn_next_step:
			Intent it=new Intent(StepsSettingHeightActivity.this,StepsSettingWeightActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_steps_setting_height);
		
		initViews();
		initHeightWheel();
	}


}
