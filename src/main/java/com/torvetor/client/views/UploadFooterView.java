/*
 * Shows a load-more footer whose height starts at zero and is set by the owning list as the user
 * drags. The footer has a hint text and a progress spinner that change with its state. setState
 * switches among state 1 (idle), state 2 (release to load) and state 3 (loading), and does nothing
 * when the state is unchanged. setVisiableHeight and getVisiableHeight write and read the inner
 * layout's height, which controls how much of the footer is visible.
 */
package com.torvetor.client.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetor.client.R;

public class UploadFooterView extends LinearLayout {

	private LinearLayout footerLayout;
	private TextView hintView;
	private ProgressBar progressBar;
	private int state = 1;
	
	public UploadFooterView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// A height of 0 keeps the inflated footer collapsed until the list grows it through
		// setVisiableHeight.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
		footerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.upload_more_footer_view,null);
		addView(footerLayout, lp);
		
		hintView = (TextView) findViewById(R.id.tv_upload_more_footer_hint);
		hintView.setText("上拉查看更多");
		
		progressBar = (ProgressBar) findViewById(R.id.upload_more_footer_progressbar);
		progressBar.setVisibility(View.GONE);
		
		state = 1; // 1代表正常状态
		
	}
	
	public void setState(int state) {
		if(this.state == state) return;
		switch (state) {
		case 1:
			hintView.setText("上拉查看更多");
			progressBar.setVisibility(View.GONE);
			break;
		case 2:
			hintView.setText("松开载入更多更多");
			progressBar.setVisibility(View.GONE);
			break;
		case 3:
			hintView.setText("正在加载......");
			progressBar.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		
		this.state = state;
	}
	
	public void setVisiableHeight(int height) {
		// Negative heights from a downward drag are clamped to 0, so the footer never gets a
		// negative size.
		if(height < 0) height = 0;
		LinearLayout.LayoutParams lp = (LayoutParams) footerLayout.getLayoutParams();
		lp.height = height;
		lp.gravity = Gravity.TOP;
		footerLayout.setLayoutParams(lp);
	}
	
	public int getVisiableHeight() {
		return footerLayout.getLayoutParams().height;
	}

}
