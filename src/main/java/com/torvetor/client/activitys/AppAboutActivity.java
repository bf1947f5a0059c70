/*
 * About screen that shows the app version with a "V" prefix and offers two actions. One opens the
 * privacy page in HelpWebActivity, the other clears the account through AccountUtil. The privacy
 * request carries privacy=true, the page constant, and a "requestData=" parameter built from
 * app.getRequestData(). Each resume records a count event for this page with the statistics SDK.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import config.ApnConstants;
import display.ScreenHelper;
import util.AccountUtil;

public class AppAboutActivity extends NormalActivity implements View.OnClickListener {

    private ImageButton backButton;
    private RelativeLayout privacyLayout;

    private RelativeLayout clearAccountLayout;

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == privacyLayout) {
            // HelpWebActivity receives three extras. params is a query-style string:
            // "requestData=" followed by the app's request data.
            Intent intent = new Intent(this, HelpWebActivity.class);
            intent.putExtra("privacy", true);
            intent.putExtra("page", ApnConstants.PAGE);
            intent.putExtra("params", "requestData=" + app.getRequestData());
            LogUtil.info("XYZ requestData=" + app.getRequestData());
            startActivity(intent);
        }
        else if (view == clearAccountLayout) {
            AccountUtil.clearAccount(app, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);

        final TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getText(R.string.setting_watch_about));

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        privacyLayout = (RelativeLayout) findViewById(R.id.layout_privacy);
        privacyLayout.setOnClickListener(this);

        clearAccountLayout = (RelativeLayout) findViewById(R.id.layout_clear_account);
        clearAccountLayout.setOnClickListener(this);

        // The version name comes from ScreenHelper; for example, a name of 1.2 is shown as "V1.2".
        String version = ScreenHelper.getInstance(getApplicationContext()).getVersionName();
        final TextView versionTextView = (TextView) findViewById(R.id.tv_app_about_version);
        versionTextView.setText("V" + version);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the privacy page is counted again.
        MiStatInterface.recordCountEvent("inputpage", "关于页");
    }
}
