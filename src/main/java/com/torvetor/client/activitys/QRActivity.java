/*
 * Guides binding a watch by scanning a QR code. The next button starts MipcaActivityCapture with
 * request code 1, and its result string is parsed into a serial number. That serial is checked
 * against the watches already in the app's data, and the outcome is passed to BindResultActivity.
 * A broadcast receiver registered in onCreate closes this screen when the bind-end action arrives.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.WatchInfo;
import app.model.OfflineMapData;

public class QRActivity extends NormalActivity {
	private TextView titleView;
	private TextView detailView;
	private ImageView guideImage;
	
	private ImageButton nextButton;
	private BroadcastReceiver bindEndReceiver;
	
	
	/**
	 * A serial counts as bound when any WatchInfo from getCities has an equal serial; a null or
	 * empty list means none is bound.
	 */
	private boolean isBound(String sn) {
		OfflineMapData data = this.getApp().getData();
		if (data.getCities() != null && data.getCities().size() > 0) {
			for (WatchInfo city : data.getCities()) {
				if (city.getSerialNo().equals(sn)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/* 根据扫一扫的二维码解析手表ID */
	private String parseSerialFromUrl(String url) 
	{
		// Only URLs with the exact prefix are accepted, and the serial is everything after its 28
		// characters. Example: the prefix followed by ABC12 gives ABC12, while a URL that is only
		// the prefix gives an empty string, not null.
		if (url.length() < 20) {
			return null;
		}
		
		if (!url.startsWith("http://scan01.example/qr?sn=")) {
			return null;
		}
		
		return url.substring(28);
	}
	
	private void registerBindEndReceiver() {
		bindEndReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the bind-end action closes this screen.
				if (intent.getAction()
						.equals("com.torvetor.client.action.receive.bindend")) {
					QRActivity.this.finish();
				}
				
			}
			
		};
		
		// The receiver is never unregistered.
		IntentFilter intentFilter = new IntentFilter("com.torvetor.client.action.receive.bindend");
		registerReceiver(bindEndReceiver, intentFilter);
	}
		
	/* 处理二维码扫描结果
	 * 1. 二维码解析正确，而且SN与已绑定的不重复，显示已发送绑定请求
	 * 2. SN与已绑定的重复，显示已经绑定
	 * 3. 二维码解析错误，显示错误
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 super.onActivityResult(requestCode, resultCode, data);
	 	// 处理返回
	    if (requestCode == 1 && resultCode == RESULT_OK) {
	        // The scanned text is read from the result extra. Already-bound and unparsable codes
	        // send result_code 0, and a new serial sends 1 with SerialNo.
	        Bundle bundle = data.getExtras();
	        
	        // 检查二维码解析正确与否
	        String sn = parseSerialFromUrl(bundle.getString("result"));
	        
	        if (sn != null) {
	        	// 处理重复
	        	if (isBound(sn)) {
		        	Intent intent1 = new Intent();
		            intent1.setClass(QRActivity.this, BindResultActivity.class);
		            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent1.putExtra("result_code", 0);
		            intent1.putExtra("msg_content", getText(R.string.bind_result_binded));
		            startActivity(intent1);
	        	} else {
	        		 Intent intent1 = new Intent();
			        	intent1.setClass(this, BindResultActivity.class);
			            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            intent1.putExtra("result_code", 1);
			            intent1.putExtra("SerialNo", sn);
			            intent1.putExtra("msg_content", getText(R.string.bind_result_req_send));
			            startActivity(intent1);
	        	}
	        } else {
	        	Intent intent1 = new Intent();
	            intent1.setClass(this, BindResultActivity.class);
	            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent1.putExtra("result_code", 0);
	            intent1.putExtra("msg_content", getText(R.string.bind_result_wrong));
	            startActivity(intent1);
	        }
	    	
	    	
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		
		// Registered in onCreate so a bind-end broadcast can close this screen while it is open.
		registerBindEndReceiver();
		
		// 初始化标题
		((TextView)findViewById(R.id.tv_title)).setText(R.string.bind_watch);
		
		titleView = (TextView)findViewById(R.id.tv_guide_title);
		detailView = (TextView)findViewById(R.id.tv_guide_detail);
		guideImage = (ImageView)findViewById(R.id.iv_guide);
		
		nextButton = (ImageButton)findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) 
			{
				Intent intent = new Intent();
				intent.setClass(QRActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			}
		});
	}
}
