/*
 * Shows a bottom-anchored, full-width dialog that asks for confirmation and then displays progress
 * or a retry message. The buttons route through onClick: cancel dismisses the dialog, and confirm
 * calls the ConfirmListener and switches to the waiting state. Callers then drive later states
 * through showState, setBackCancelable and hideReloadView.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetor.client.R;

public class HistoryTraceDialog extends Dialog implements android.view.View.OnClickListener{
	private Button cancelButton;
	private Button confirmButton;
	private LinearLayout waitingView;
	private LinearLayout reloadView;
	private ProgressBar loadingBar;
	private ImageView exclamationIcon;
	private TextView contentText;
	private TextView waitingText;
	private Boolean backCancelable = true;
    private ConfirmListener confirmListener = null;
	private Handler handler = new Handler();

	/**
	 * The listener is stored as given and called without a null check, so it must be non-null
	 * before the confirm button is pressed.
	 */
	public HistoryTraceDialog(Context context, int theme,
			ConfirmListener confirmListener) {
		super(context, theme);
		
        this.confirmListener = confirmListener;
        
		View stepsDialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		    .inflate(R.layout.history_trace_bottom_dialog, null);
		waitingView = (LinearLayout) stepsDialogView.findViewById(R.id.waitingView);
		reloadView = (LinearLayout) stepsDialogView.findViewById(R.id.reloadView);
		loadingBar = (ProgressBar) stepsDialogView.findViewById(R.id.loadingBar);
		exclamationIcon = (ImageView) stepsDialogView.findViewById(R.id.exclamation);
		
		waitingText = (TextView) stepsDialogView.findViewById(R.id.waitingText);
		
		cancelButton = (Button) stepsDialogView.findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);
		confirmButton = (Button) stepsDialogView.findViewById(R.id.confirmBtn);
		confirmButton.setOnClickListener(this);

		contentText = (TextView) stepsDialogView.findViewById(R.id.contentText);

		Window alertDialogWindow = getWindow();
		alertDialogWindow.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams layoutParams = alertDialogWindow
		.getAttributes();
		layoutParams.x = 0;
		layoutParams.y = -1000;
		layoutParams.gravity = android.view.Gravity.BOTTOM;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

		onWindowAttributesChanged(layoutParams);

		// Outside touches cannot cancel the dialog from the start; confirm sets the same again.
		setTouchOutsideCancelable(false);
		setContentView(stepsDialogView);
	}
	
	/**
	 * State 1 shows the waiting panel with its spinner and prompt, and state 2 shows the reload
	 * panel with its exclamation icon and prompt. Any other value, such as 0 from noDataTask, only
	 * swaps the spinner for the icon and writes waitingText, leaving the visible panel unchanged.
	 */
	public void showState(int state, String prompt){
		if (state == 1) {
			waitingView.setVisibility(View.VISIBLE);
			reloadView.setVisibility(View.GONE);
			
			loadingBar.setVisibility(View.VISIBLE);
			exclamationIcon.setVisibility(View.GONE);
			
			waitingText.setText(prompt);
		} else if (state == 2) {
			waitingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.VISIBLE);

			loadingBar.setVisibility(View.GONE);
			exclamationIcon.setVisibility(View.VISIBLE);
			
			contentText.setText(prompt);
		}else {
			loadingBar.setVisibility(View.GONE);
			exclamationIcon.setVisibility(View.VISIBLE);
			
			waitingText.setText(prompt);
		}
	}

	/**
	 * Shows the no-data message through showState's fallback branch.
	 */
	private Runnable noDataTask = new Runnable() {
		@Override
		public void run() {
			showState(0, getContext().getString(R.string.trace_no_data_day));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancelBtn:
				dismiss();
				break;
			case R.id.confirmBtn:
				// The listener runs before the waiting state is shown, so any state it sets
				// synchronously is then replaced by state 1.
				confirmListener.onConfirm();
				setTouchOutsideCancelable(false);
				showState(1, getContext().getString(R.string.upload_data_by_now));
		        break;
		}

	}

	/**
	 * Super's key handling always runs first; backCancelable only sets the value returned for
	 * every key, which reports whether the event was consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		return backCancelable;
	}
	
	public void setTouchOutsideCancelable(boolean cancelable) {
		this.setCanceledOnTouchOutside(cancelable);
	}

	public void setBackCancelable(boolean cancelable) {
		this.backCancelable = cancelable;
	}
	
	/**
	 * Hides only the reload panel; the waiting panel keeps its current visibility.
	 */
	public void hideReloadView() {
		this.reloadView.setVisibility(View.GONE);
	}

    public interface ConfirmListener {
        public void onConfirm();
    }

}
