package com.torvetor.client.activitys;

import android.app.Activity;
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

/**
 * Weight step, the last of the step counter profile. Like the age and height steps it keeps no
 * value; back or previous returns to the height step, and done closes this step.
 */
public class StepsSettingWeightActivity extends Activity implements OnClickListener {
	private TextView titleView;
	private ImageView backButton;
	private WheelView wheelView;
	private Button nextButton;
	private Button lastButton;

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.steps_profile_title);
		lastButton = (Button) findViewById(R.id.btn_last_step);
		nextButton = (Button) findViewById(R.id.btn_next_step);

		backButton = (ImageView) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);
	}

	private void initWeightWheel() {
		wheelView = (WheelView) findViewById(R.id.wheelview);
		List<String> numbers = new ArrayList<String>();
		// Weights from 10 to 150 kg inclusive in steps of 5.
		for (int i = 10; i <= 150; i = i + 5) {
			numbers.add(String.valueOf(i));
		}
		wheelView.setItems(numbers);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
		case R.id.btn_last_step:
		case R.id.btn_next_step:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_steps_setting_weight);

		initViews();
		initWeightWheel();
	}
}
