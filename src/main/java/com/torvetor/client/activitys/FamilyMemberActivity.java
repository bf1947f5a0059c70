package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import java.util.ArrayList;

import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.FamilyMember;
import app.model.LabeledItem;
import app.model.ProvinceBundle;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;
import chat.FamilyMemberAdapter;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Members of one family (extra "family_id"): the watch (type 2), the users of the family (type 0)
 * and the watch's call-only members (type 1). Rows open the watch profile, a user's info or the
 * call-member editor; a long press on a call member deletes it (70131, optype 2) for the admin.
 * The add button opens AddNewMemberActivity, the white-list button PhoneWhiteListAdd (the
 * watch's family numbers). Numbers come from the watch's contact list (pref
 * "<eid>device_contact"), refreshed with request 70141.
 */
public class FamilyMemberActivity extends NormalActivity implements View.OnClickListener,
        ResponseListener {

    /** Public because FamilyMemberAdapter (package chat) reads activity.app. */
    public TorvetorApp app;

    private ImageButton backButton;
    private Button addButton;
    private Button whiteListButton;
    private ListView memberList;
    private FamilyMemberAdapter adapter;
    private final ProvinceBundle members = new ProvinceBundle();
    /** Contact per row, for call-member rows; null for the other rows. */
    private final ArrayList<DeviceInfo> rowContacts = new ArrayList<DeviceInfo>();
    private String familyId;
    private FamilyGroup group;
    private WatchInfo watch;
    private int callMemberCount;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member);
        app = (TorvetorApp) getApplication();
        familyId = getIntent().getStringExtra("family_id");
        group = app.getCurrentUser().getGroup(familyId);
        // the watch whose settings led here, else the family's first watch
        watch = app.getCurrentUser().getCurrentWatch();
        for (WatchInfo w : app.getCurrentUser().getWatches()) {
            if (w.getFamilyId() != null && w.getFamilyId().equals(familyId)
                    && (watch == null || !familyId.equals(watch.getFamilyId()))) {
                watch = w;
            }
        }
        members.city = watch;
        members.items = new ArrayList<FamilyMember>();

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.family_members_title);
        addButton = (Button) findViewById(R.id.btn_add_member);
        addButton.setOnClickListener(this);
        whiteListButton = (Button) findViewById(R.id.btn_white_list);
        whiteListButton.setOnClickListener(this);
        memberList = (ListView) findViewById(R.id.family_member_list);
        adapter = new FamilyMemberAdapter(members, this);
        memberList.setAdapter(adapter);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMember(position);
            }
        });
        memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final DeviceInfo contact = rowContacts.get(position);
                if (contact == null || !members.items.get(position).editable) {
                    return false;
                }
                DialogUtil.createDialog(FamilyMemberActivity.this, getString(R.string.family_delete_call_member),
                        contact.nickname, new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                deleteCallMember(contact);
                            }
                        }, getString(R.string.confirm)).show();
                return true;
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMembers();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.add.callmember");
        filter.addAction("com.torvetor.client.action.contact.change");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMembers();
        requestContacts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /** Rebuilds the rows from the family group and the cached contact list. */
    private void loadMembers() {
        members.items.clear();
        rowContacts.clear();
        if (watch == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        boolean admin = app.getCurrentUser().isAdmin(watch);
        ArrayList<DeviceInfo> contacts = JsonMessages.parseSortedContacts(
                app.getStringValue(watch.getEid() + "device_contact", null));

        FamilyMember watchRow = new FamilyMember();
        watchRow.type = 2;
        watchRow.name = watch.getNickname();
        watchRow.number = watch.getSimNo();
        watchRow.userId = watch.getEid();
        watchRow.avatar = watch.getHeadId();
        watchRow.title = getString(R.string.family_watch_title);
        watchRow.editable = true;
        addRow(watchRow, null);

        ArrayList<LabeledItem> users = group == null ? new ArrayList<LabeledItem>() : group.getMembers();
        for (int i = 0; i < users.size(); i++) {
            LabeledItem user = users.get(i);
            FamilyMember row = new FamilyMember();
            row.type = 0;
            row.name = user.getNickname();
            row.userId = user.getUserId();
            row.avatar = user.getHeadKey();
            row.admin = user.getUserId() != null && user.getUserId().equals(group.getAdminEid());
            row.number = user.getAlias();
            for (DeviceInfo contact : contacts) {
                if (contact.userEid != null && contact.userEid.equals(user.getUserId())) {
                    row.number = contact.number;
                    row.subNumber = contact.serial;
                }
            }
            row.title = i == 0 ? getString(R.string.family_users_title, users.size()) : null;
            row.editable = user.getUserId() != null && user.getUserId().equals(app.getCurrentUser().getUserId());
            addRow(row, null);
        }

        callMemberCount = 0;
        for (DeviceInfo contact : contacts) {
            if (contact.userEid != null) {
                continue;
            }
            FamilyMember row = new FamilyMember();
            row.type = 1;
            row.name = contact.nickname;
            row.number = contact.number;
            row.subNumber = contact.serial;
            row.title = callMemberCount == 0 ? getString(R.string.family_call_members_title) : null;
            row.editable = admin;
            addRow(row, contact);
            callMemberCount++;
        }
        adapter.notifyDataSetChanged();
    }

    private void addRow(FamilyMember row, DeviceInfo contact) {
        members.items.add(row);
        rowContacts.add(contact);
    }

    private void openMember(int position) {
        FamilyMember row = members.items.get(position);
        if (row.type == 2) {
            app.setFocusWatch(watch);
            startActivity(new Intent(this, MemberDetailActivity.class));
        } else if (row.type == 0) {
            Intent intent = new Intent(this, UserInfoActivity.class);
            if (!row.editable) {
                intent.putExtra("nickname", row.name);
                intent.putExtra("headpath", row.avatar);
            }
            startActivity(intent);
        } else if (row.editable) {
            DeviceInfo contact = rowContacts.get(position);
            Intent intent = new Intent(this, AddCallMemberActivity.class);
            intent.putExtra("watch_id", watch.getEid());
            intent.putExtra("nickname", contact.nickname);
            intent.putExtra("phonenum", contact.number);
            intent.putExtra("sub_number", contact.serial);
            intent.putExtra("eid", contact.userEid);
            intent.putExtra("ring", contact.ring);
            intent.putExtra("id", contact.id);
            intent.putExtra("contact_weight", contact.weight);
            startActivity(intent);
        }
    }

    private void requestContacts() {
        if (watch == null || app.getNetService() == null) {
            return;
        }
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject pl = new JSONObject();
        pl.put("EID", watch.getEid());
        state.setResponse(JsonMessages.buildRequest(70141,
                Long.valueOf(TimeUtil.getTimestamp()).intValue(), app.getSessionId(), pl));
        app.getNetService().sendRequest(state);
    }

    private void deleteCallMember(DeviceInfo contact) {
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject pl = new JSONObject();
        pl.put("GID", watch.getGroupId());
        pl.put("EID", watch.getEid());
        pl.put("id", contact.id);
        pl.put("optype", 2);
        pl.put("sub_action", 205);
        state.setResponse(JsonMessages.buildRequest(70131,
                Long.valueOf(TimeUtil.getTimestamp()).intValue(), app.getSessionId(), pl));
        app.getNetService().sendRequest(state);
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        if (JsonMessages.getCid(response) == 70132) {
            if (JsonMessages.getResultCode(response) == 1) {
                requestContacts();
            } else {
                ToastHelper.showTextToast(this, getString(R.string.toast_update_fail,
                        String.valueOf(JsonMessages.getResultCode(response))));
            }
        } else if (JsonMessages.getCid(response) == 70142 && JsonMessages.getResultCode(response) == 1) {
            JSONObject pl = (JSONObject) response.get("PL");
            app.setStringValue(watch.getEid() + "device_contact",
                    ((JSONArray) pl.get("sync_array")).toString());
            loadMembers();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == addButton && watch != null) {
            Intent intent = new Intent(this, AddNewMemberActivity.class);
            intent.putExtra("watch_id", watch.getEid());
            intent.putExtra("call_member_count", callMemberCount);
            startActivity(intent);
        } else if (v == whiteListButton) {
            app.setFocusWatch(watch);
            startActivity(new Intent(this, PhoneWhiteListAdd.class));
        }
    }
}
