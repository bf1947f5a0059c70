/*
 * Offers the ways to add a member to one watch, identified by the "watch_id" extra: showing the
 * watch QR code, or opening AddCallMemberActivity for the same watch. onCreate looks up the watch,
 * and initViews then enables or covers the invite and add entries depending on whether the user is
 * admin of it. onClick routes each tap by comparing the view against the stored fields. A receiver
 * registered in onCreate and removed in onDestroy closes the screen when the add-call-member
 * broadcast arrives.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import app.model.WatchInfo;

import app.util.ToastHelper;

public class AddNewMemberActivity extends NormalActivity implements View.OnClickListener {
    private WatchInfo member;
    private ImageButton backButton;
    private TextView wechatText;
    private TextView smsText;
    private TextView addCallMemberText;
    private TextView titleView;
    private View wechatCover;
    private View smsCover;
    private View addCallMemberCover;
    private RelativeLayout scanCodeLayout;
    private RelativeLayout wechatLayout;
    private RelativeLayout smsLayout;
    private RelativeLayout addCallMemberLayout;
    private String watchId;
    /**
     * Number of call members the watch already has, read once from the intent (0 when absent) and
     * never updated here; onClick compares it against the per-model limit.
     */
    private int callMemberCount;
    /**
     * Closes this screen on the add-call-member broadcast; it must stay registered from onCreate
     * to onDestroy, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private BroadcastReceiver receiver2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_member);
        watchId = getIntent().getStringExtra("watch_id");
        callMemberCount = getIntent().getIntExtra("call_member_count", 0);
        // member can be null if no watch matches watchId; initViews then shows the entries as for a
        // non-admin, and onClick ignores the entries that need it.
        member = app.getDeviceManager().getWatchById(watchId);
        initViews();

        receiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.torvetor.client.action.add.callmember")) {
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvetor.client.action.add.callmember");
        registerReceiver(receiver2, intentFilter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity.
        unregisterReceiver(receiver2);
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.add_new_member);
        
        scanCodeLayout = (RelativeLayout) findViewById(R.id.layout_scan_code);
        scanCodeLayout.setOnClickListener(this);
        wechatLayout = (RelativeLayout) findViewById(R.id.layout_wechat);
        wechatLayout.setOnClickListener(this);
        wechatText = (TextView) findViewById(R.id.tv_wechat);
        smsLayout = (RelativeLayout) findViewById(R.id.layout_sms);
        smsLayout.setOnClickListener(this);
        smsText = (TextView) findViewById(R.id.tv_sms);
        addCallMemberLayout = (RelativeLayout) findViewById(R.id.layout_add_call_member);
        addCallMemberLayout.setOnClickListener(this);
        addCallMemberText = (TextView) findViewById(R.id.tv_add_call_member);
        
        wechatCover = findViewById(R.id.cover_wechat);
        smsCover = findViewById(R.id.cover_sms);
        addCallMemberCover = findViewById(R.id.cover_add_call_member);
        
        // An admin of the watch gets plain labels, no covers and clickable rows; anyone else, or a
        // null member, gets labels with a need-admin suffix, visible covers and disabled rows. The
        // scan-code row stays clickable in both cases.
        if (member != null && app.getDeviceManager().isAdmin(member)) {
            wechatText.setText(R.string.wechat_invite_member);
            smsText.setText(R.string.sms_invite_member);
            addCallMemberText.setText(R.string.add_new_member);
            
            wechatCover.setVisibility(View.GONE);
            smsCover.setVisibility(View.GONE);
            addCallMemberCover.setVisibility(View.GONE);
            
            wechatLayout.setClickable(true);
            smsLayout.setClickable(true);
            addCallMemberLayout.setClickable(true);
        } else {
            wechatText.setText(getString(R.string.wechat_invite_member) + getString(R.string.need_admin_invite));
            smsText.setText(getString(R.string.sms_invite_member) + getString(R.string.need_admin_invite));
            addCallMemberText.setText(getString(R.string.add_new_member) + getString(R.string.need_admin_add));
            
            wechatCover.setVisibility(View.VISIBLE);
            smsCover.setVisibility(View.VISIBLE);
            addCallMemberCover.setVisibility(View.VISIBLE);
            
            // setClickable(false) has to come after the setOnClickListener calls above, because
            // setting a listener makes the view clickable again.
            wechatLayout.setClickable(false);
            smsLayout.setClickable(false);
            addCallMemberLayout.setClickable(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Both of these branches dereference member (getQrCode, isWatchModel), so they are skipped
        // when it is null; the back button still works.
        if (member == null && (view == scanCodeLayout || view == addCallMemberLayout)) {
            return;
        }
        if (view == scanCodeLayout) {
            Intent intent = new Intent(this, DeviceQrActivity.class);
            intent.putExtra("watch_qr_code", member.getQrCode());
            intent.putExtra("title", getResources()
                    .getString(R.string.member_select_add));
            startActivity(intent);
        } else if (view == wechatLayout) {
        } else if (view == smsLayout) {
        } else if (view == addCallMemberLayout) {
            // The "T26" model allows up to 40 call members and others 10: on a T26 a
            // callMemberCount of 40 shows the toast instead, while 39 opens AddCallMemberActivity;
            // on other models 10 blocks and 9 proceeds.
            if (app.isWatchModel(member, true, "T26")) {
                if (callMemberCount >= 40) {
                    ToastHelper.showMultilineToast(this,
                            getText(R.string.max_contact_prompt_msg).toString(),
                            Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(this, AddCallMemberActivity.class);
                    // Passes the same watch id on, so the next screen works on this watch.
                    intent.putExtra("watch_id", watchId);
                    startActivity(intent);
                }
            } else {
                if (callMemberCount >= 10) {
                    ToastHelper.showMultilineToast(this,
                            getText(R.string.max_contact_prompt_msg).toString(),
                            Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(this, AddCallMemberActivity.class);
                    intent.putExtra("watch_id", watchId);
                    startActivity(intent);
                }
            }
        } else if (view == backButton) {
            finish();
        }
    }

}
