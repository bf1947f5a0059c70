/*
 * Gates app startup on the user accepting the privacy policy, then initialises app data and
 * services and hands over to WelcomeActivity. onCreate shows the policy dialog unless the agreed
 * preference is already set; Quit finishes the activity, and agreeing saves the preference before
 * continuing, so later launches go straight on. Each path that continues ends in
 * continueAfterPermissions, which initialises data, then services, then opens the welcome screen.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import app.util.DialogUtil;

public class AgreeMentAndPrivacyActivity extends NormalActivity {
    static final String[] storagePermissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static final String[] legacyStoragePermissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private TorvetorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_ment_and_privacy);
        app = getApp();
        showPrivacyPolicyDialog();
    }

    private void openWelcomeScreen() {
        app.logDebug("WelcomeActivity onCreate 22:" + app.getDebugInfo());

        startWelcomeActivity();
        // Runs after startWelcomeActivity has called finish(); finish only schedules the activity
        // to close, so this line still executes.
        app.setStartFlag(0);
    }

    private void checkFirstPermissionRun() {
        // The first run clears the flag; both paths then continue the same way.
        if (!app.getBooleanPref("first_permission_check", true)) {
            continueAfterPermissions();
            return;
        }

        app.putBooleanPref("first_permission_check", false);
        continueAfterPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes 1 and 2 continue startup whatever the grant results are; any other code is
        // ignored.
        if (requestCode == 1) {
            continueAfterPermissions();
        } else if (requestCode == 2) {
            continueAfterPermissions();
        }
    }

    private void continueAfterPermissions() {
        app.initAppData();
        app.initServices();
        openWelcomeScreen();
    }

    private void showPrivacyPolicyDialog() {
        // Defaults to false, so the dialog appears on a first launch and on every launch until the
        // user has agreed.
        if (!app.getBooleanPref("share_pref_privacy_policy_agreed", false)) {
            String appName = getString(R.string.app_name);
            String agreeInfo = getString(R.string.privacy_policy_info);
            String str = appName + agreeInfo;
            SpannableStringBuilder text = new SpannableStringBuilder(str);
            
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Opens the policy page with an ACTION_VIEW intent, handled by whatever app
                    // handles web links, such as a browser.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("https://app.example/uagreement?pn=3");
                    intent.setData(content_url);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.bg_color_orange));
                }
            };

            String p2 = getString(R.string.privacy_policy);
            // Locates the policy name inside the combined app name plus info text, so that only
            // that substring becomes the clickable, orange-coloured link.
            int start_pos = str.indexOf(p2);
            text.setSpan(clickableSpan, start_pos, start_pos + p2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            DialogUtil.createDialog(
                this,
                getString(R.string.privacy_policy_title),
                text,
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View view) {
                        app.logInfo("Not agree privacy policy!");
                        AgreeMentAndPrivacyActivity.this.finish();
                    }
                },
                getString(R.string.quit),
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View view) {
                        // Saved before continuing, so a later launch skips the dialog.
                        app.putBooleanPref("share_pref_privacy_policy_agreed", true);
                        checkFirstPermissionRun();
                    }
                },
                getString(R.string.agree_and_continue))
            .show();
        } else {
            checkFirstPermissionRun();
        }
    }

    private void startWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        // Finishing here removes this screen from the back stack, so pressing back in
        // WelcomeActivity does not return to the policy screen.
        finish();
    }
}
