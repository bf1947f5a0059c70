/*
 * Hosts a single dialog described by a DialogInfo that the app stored in its dialog map under the
 * integer passed as the "key" extra. The map entry is removed once the dialog is shown. The
 * activity finishes when the dialog is dismissed or when no entry is found.
 */
package com.torvetor.client.activitys;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.model.DialogInfo;

import app.util.DialogUtil;

public class BlankActivity extends NormalActivity {

	DialogInfo dialogInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra gives key 0.
		int key = intent.getIntExtra("key", 0);
		dialogInfo = (DialogInfo) app.getDialogInfoMap().get(key);
		if (dialogInfo != null) {
			Dialog dialog;
			// A select listener picks the select dialog; otherwise a non-empty spanned message is
			// used in preference to the plain message.
			if (dialogInfo.selectListener == null) {
				if (dialogInfo.spannedMessage != null && dialogInfo.spannedMessage.length() > 0) {
					dialog = DialogUtil.createSpannedDialog(BlankActivity.this,
							dialogInfo.title, dialogInfo.spannedMessage, dialogInfo.buttonText,
							dialogInfo.listener);
				} else {
					dialog = DialogUtil.createMessageDialog(BlankActivity.this,
							dialogInfo.title, dialogInfo.message, dialogInfo.buttonText,
							dialogInfo.listener);
				}
			} else {
				dialog = DialogUtil.createSelectDialog(BlankActivity.this, dialogInfo.title, dialogInfo.message,
						dialogInfo.selectListener, dialogInfo.subMessage, dialogInfo.buttonText, dialogInfo.listener);
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					BlankActivity.this.finish();
				}
			});
			// Back presses and outside touches cannot close the dialog, so it ends only through
			// its own handling, and the dismiss listener then finishes the activity.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// Because the entry is removed after showing, a later launch with the same key finds
			// nothing and finishes at once.
			app.getDialogInfoMap().remove(Integer.valueOf(key));
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
