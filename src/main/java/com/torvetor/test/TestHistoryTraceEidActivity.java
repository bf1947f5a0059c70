/*
 * Asks for a device id, with the field prefilled, and opens TestHistoryTraceActivity with the id
 * as the "eid" extra once it passes a length check; a clear button empties the field.
 */
package com.torvetor.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;

import app.util.ToastHelper;

public class TestHistoryTraceEidActivity extends NormalActivity {

    private Button input_confirm, input_clear;
    private EditText input_eid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_history_trace_eid);
        // Without a current user and a focused device there is nothing to prefill, so the screen
        // closes, and the return skips the view setup.
        if (getApp().getCurrentUser() == null || getApp().getCurrentUser().getFocusDevice() == null) {
            finish();
            return;
        }
        input_confirm = (Button) findViewById(R.id.input_confirm);
        input_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts 1 to 32 characters. An empty field, or one of 33 or more characters,
                // shows the toast and starts nothing.
                if (input_eid.getText() == null || input_eid.getText().length() == 0 || input_eid.getText().length() >= 33) {
                    ToastHelper.showMultilineToast(TestHistoryTraceEidActivity.this, "请正确输入EID!", 1);
                    return;
                }
                Intent intent = new Intent(TestHistoryTraceEidActivity.this, TestHistoryTraceActivity.class);
                intent.putExtra("eid", input_eid.getText().toString());
                startActivity(intent);
            }
        });
        input_clear = (Button) findViewById(R.id.input_clear);
        input_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input_eid.setText("");
            }
        });
        // Both click listeners above read input_eid only when clicked, which is after this
        // assignment has run.
        input_eid = (EditText) findViewById(R.id.input_eid);
        input_eid.setText(getApp().getCurrentUser().getFocusDevice().getEid());
        input_eid.setText("228E90C0A44CDB1FA978D0D769A4DBE2");
    }
}
