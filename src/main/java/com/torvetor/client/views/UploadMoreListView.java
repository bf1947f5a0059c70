/*
 * Adds a pull-up-to-load footer to a ListView. At the bottom of the list, upward drags grow the
 * footer by the drag distance divided by 1.8. If the finger is lifted with more than footerHeight
 * showing, the list sets isLoading, shows the loading state and calls the listener. resetFooter
 * animates the footer height with a Scroller, and computeScroll applies each step of that
 * animation. The caller must call stopUploadMore once loading is done; until then isLoading blocks
 * new drags and new loads.
 */
package com.torvetor.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.torvetor.client.R;

public class UploadMoreListView extends ListView implements AbsListView.OnScrollListener{
	
	private UploadFooterView footerView;
	private RelativeLayout footerContainer;
	
	/**
	 * -1 means no previous touch point is stored; onTouchEvent then takes one from whichever event
	 * arrives first.
	 */
	private float startY = -1;
	
	private int totalItemCount;
	private int footerHeight;
	private Scroller scroller;
	
	private boolean uploadMoreEnabled = false;
	private boolean isLoading = false;
	
	private OnUploadMoreListener uploadMoreListener;

	public UploadMoreListView(Context context) {
		super(context);
		initView(context);
	}

	public UploadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UploadMoreListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context) {
		// The list listens to its own scrolling so that onScroll keeps totalItemCount current; the
		// bottom-of-list checks in onTouchEvent depend on that count.
		super.setOnScrollListener(this);
		
		scroller = new Scroller(context, new DecelerateInterpolator());
		
		footerView = new UploadFooterView(context);
		addFooterView(footerView);
		
		footerContainer = (RelativeLayout) footerView.findViewById(R.id.layout_upload_more_footer_view);
		// footerHeight stays 0 until the first layout measures the inner container. The listener
		// then removes itself, so the value is read only once.
		footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				footerHeight = footerContainer.getHeight();
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		
	}
	
	/**
	 * Picks the height the footer settles at and animates there over 180 ms. While loading, a
	 * footer at or below footerHeight is left as it is, and a taller one shrinks to footerHeight;
	 * otherwise it shrinks to 0. For example, with height 150, footerHeight 100 and loading, the
	 * call is startScroll(0, 150, 0, -50, 180).
	 */
	private void resetFooter() {
		int height = footerView.getVisiableHeight();
		if(height == 0) return;
		
		if(isLoading && height <= footerHeight) {
			return;
		}
		
		int finalHeight = 0;
		if(isLoading && height > footerHeight) {
			finalHeight = footerHeight;
		}
		
		scroller.startScroll(0, height, 0, finalHeight - height, 180); 
		invalidate();
	}
	
	/**
	 * y is one drag step in pixels; a positive value grows the footer and a negative one shrinks
	 * it.
	 */
	private void moveFooter(float y) {
		footerView.setVisiableHeight(((int) y) + footerView.getVisiableHeight());
		if(uploadMoreEnabled && !isLoading) {
			if(footerView.getVisiableHeight() > footerHeight) {
				footerView.setState(2); // 释放载入
			} else {
				footerView.setState(1); // 上拉刷新
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the scroller is running, each frame copies its current Y into the footer height
		// and posts another redraw, so the animation keeps going until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			footerView.setVisiableHeight(scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(startY == -1) {
			startY = ev.getRawY();
		}
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is measured from the previous event, not from the press. For example,
			// moving from rawY 500 to 410 gives -90, and moveFooter then adds 50 pixels of height.
			float deltaY = ev.getRawY() - startY;
			startY = ev.getRawY();
			if(	uploadMoreEnabled && // if uploadMoreEnabled
				!isLoading && // while not loading
				getLastVisiblePosition() == totalItemCount - 1) // if in the bottom
			{
				moveFooter(- deltaY / 1.8f);
			}
			break;
		case MotionEvent.ACTION_UP: 
			startY = -1;
			//.. automatically upload or do something
			if(	uploadMoreEnabled && 
				getLastVisiblePosition() == totalItemCount - 1 && 
				!isLoading) 
			{
				// Only a release with more than footerHeight showing starts a load; shorter pulls
				// just animate back to 0.
				if(footerView.getVisiableHeight() > footerHeight)
				{
					// Set before calling the listener, so drags and new loads are blocked until
					// stopUploadMore clears it.
					isLoading = true;
					footerView.setState(3);
					if(uploadMoreListener != null) {
						uploadMoreListener.onUploadMore();
					}
					
				}
				resetFooter();
			}
			break;

		default:
			break;
		}
		
		// The event is still passed on to ListView, so normal list scrolling keeps working
		// alongside the footer drag.
		return super.onTouchEvent(ev);
	}

	public void setEnableUploadMore(boolean enable) {
		uploadMoreEnabled = enable;
		if(uploadMoreEnabled) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			// GONE hides the footer's contents, but the footer remains added to the list.
			footerView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	public void setUploadMoreListViewListener(OnUploadMoreListener l) {
		uploadMoreListener =l;
	}
	
	/** Called when the listener has finished loading: clears the loading flag and hides the footer. */
	public void stopUploadMore() {
		isLoading = false;
		footerView.setState(1);
		resetFooter();
	}
	
	public interface OnUploadMoreListener {
		public void onUploadMore();
	}

}
