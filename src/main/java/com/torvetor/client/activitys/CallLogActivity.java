/*
 * Shows the call log of one watch, picked by the "watch_id" extra, as a list with an empty-state
 * layout. onCreate builds the views, loads cached contacts so cached log records can be named from
 * them, then asks the server for logs by key and for a contact sync. Replies reach onResponse,
 * which switches on the CID, refreshes the log list or the contacts, and writes the raw JSON back
 * to the app's string cache. The adapter holds the same list object as callLogs, so changes show
 * after notifyDataSetChanged.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import java.util.ArrayList;

import app.model.CallLogItem;
import app.model.DeviceInfo;
import app.model.RequestState;

import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Serves as the back button's click listener and as the response listener of every request it
 * sends, so all replies pass through onResponse.
 */
public class CallLogActivity extends NormalActivity implements View.OnClickListener, ResponseListener
{

    private ImageButton backButton;

    private ListView callLogList;

    /**
     * Read once from the intent extras; it goes into every request and into the cache keys for
     * logs and contacts.
     */
    private String watchId;

    private CallLogAdapter adapter;

    /**
     * Same list instance the adapter reads; it is cleared and refilled in place, never reassigned,
     * so the adapter keeps seeing it.
     */
    private ArrayList<CallLogItem> callLogs;

    /**
     * Reassigned as a whole by loadContacts and by the contact replies. toCallLogItem reads it
     * when a record is converted, so items built before a contact reply keep the names they had.
     */
    private ArrayList<DeviceInfo> contacts;

    private RelativeLayout noLogLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        // The screen must be started with a "watch_id" extra, since getExtras is dereferenced
        // directly.
        Bundle bundle = getIntent().getExtras();
        watchId = bundle.getString("watch_id");
        callLogs = new ArrayList<CallLogItem>();
        contacts = new ArrayList<DeviceInfo>();
        // Order matters: initViews creates the adapter that loadCachedLogs notifies, and
        // loadContacts must fill contacts before cached records become items so their names
        // resolve.
        initViews();
        loadContacts();
        loadCachedLogs();
        // The query key joins the watch id with the first 14 characters of the current time as
        // formatted by TimeUtil.
        requestLogByKey("EP/" + watchId + "/CALLLOG/" + TimeUtil.formatTimestamp(TimeUtil.nowMillisString()).substring(0, 14));
        requestCallLogSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Android calls onResume after onCreate, so this also covers the empty case that
        // loadCachedLogs leaves untouched.
        if (callLogs.size() == 0)
        {
            noLogLayout.setVisibility(View.VISIBLE);
            callLogList.setVisibility(View.GONE);
        }
        else
        {
            noLogLayout.setVisibility(View.GONE);
            callLogList.setVisibility(View.VISIBLE);
        }
    }

    private void initViews()
    {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.all_call_logs));
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        adapter = new CallLogAdapter(this, callLogs);
        callLogList = (ListView) findViewById(R.id.call_log_list);
        callLogList.setAdapter(adapter);
        noLogLayout = (RelativeLayout) findViewById(R.id.layout_no_call_log);
    }

    /**
     * Asks the server to sync the watch's contact book. The sequence number is the current time in
     * milliseconds cut to an int, keeping only the low 32 bits, so it wraps and can be negative.
     */
    private int requestCallLogSync()
    {
        RequestState requestState = new RequestState();
        requestState.setCallback(this);
        JSONObject params = new JSONObject();
        params.put("EID", watchId);
        int seq = Long.valueOf(TimeUtil.nowMillis()).intValue();
        JSONObject reqObj = JsonMessages.buildRequest(70141, seq, app.getSessionId(), params);
        requestState.setResponse(reqObj);
        // Without a network service the request is dropped and no reply ever reaches onResponse.
        if (app.getNetService() != null)
        {
            app.getNetService().sendRequest(requestState);
        }
        return seq;
    }

    /**
     * Builds a display item from one raw record. A non-empty number is matched against contacts,
     * and a match's non-empty nickname replaces the record's name: a record named "Tom" whose
     * number matches a contact nicknamed "Dad" is shown as "Dad".
     */
    private CallLogItem toCallLogItem(JSONObject obj)
    {
        CallLogItem item = new CallLogItem();
        item.setWatchId(watchId);
        String name = (String) obj.get("name");
        String number = (String) obj.get("number");
        if (number != null && number.length() > 0)
        {
            DeviceInfo info = findContactByNumber(number);
            if (info != null)
            {
                String nick = info.nickname;
                if (nick != null && nick.length() > 0)
                {
                    name = info.nickname;
                }
            }
            if (info != null)
            {
                String eid = info.userEid;
                if (eid != null && eid.length() > 0)
                {
                    // When the matched contact's eid is the logged-in user's, the "mine" suffix is
                    // added. If the record had no name and the contact had no nickname, only the
                    // suffix is used.
                    if (app.getCurrentUser().getEid().equals(info.userEid))
                    {
                        name = (name == null ? "" : name) + getString(R.string.mine);
                    }
                }
            }
        }
        item.setName(name);
        item.setNumber(number);
        item.setLocalNumber((String) obj.get("local_num"));
        // Appending three zeros turns the record's time string into the millisecond form
        // formatTimestamp also receives in onCreate, so "120" becomes "120000".
        item.setTime(TimeUtil.formatTimestamp((String) obj.get("time") + "000"));
        item.setDuration((Integer) obj.get("duration"));
        item.setType((Integer) obj.get("type"));
        return item;
    }

    /**
     * Queries at most 100 log entries under the given key; unlike requestCallLogSync it lets
     * app.buildRequest fill in the request header.
     */
    private void requestLogByKey(String key)
    {
        RequestState req = new RequestState();
        req.setCallback(this);
        JSONObject params = new JSONObject();
        params.put("Key", key);
        params.put("Size", 100);
        int cid = 40121; // 查询
        JSONObject obj = app.buildRequest(cid, params);
        req.setResponse(obj);
        if (app.getNetService() != null)
        {
            app.getNetService().sendRequest(req);
        }
    }

    /**
     * Rebuilds callLogs from the JSON array cached under "call_log_data" plus the watch id, the
     * key the log reply writes. A parse or cast error is printed and the list keeps the records
     * added before it.
     */
    private void loadCachedLogs()
    {
        callLogs.clear();
        String data = app.getStringValue("call_log_data" + watchId, null);
        if (data != null && data.length() > 0)
        {
            try
            {
                JSONArray jsonArray = (JSONArray) JSONValue.parse(data);
                JSONObject log;
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    log = (JSONObject) jsonArray.get(i);
                    callLogs.add(toCallLogItem(log));
                }
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Only the non-empty case is handled here; onResume sets the empty layout.
        if (callLogs.size() > 0)
        {
            noLogLayout.setVisibility(View.GONE);
            callLogList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the contact cache that the sync reply writes under the watch id plus "device_contact".
     */
    private void loadContacts()
    {
        String getCacheKey = watchId + "device_contact";
        String cache = app.getStringValue(getCacheKey, null);
        contacts = JsonMessages.parseSortedContacts(cache);
    }

    /**
     * Returns the first contact whose number ends with the given one, so a stored number with a
     * country prefix still matches: "+8613800000000" matches "13800000000". Contacts with empty
     * numbers are skipped; among several suffix matches, list order decides.
     */
    private DeviceInfo findContactByNumber(String number)
    {
        DeviceInfo rs = null;
        for (DeviceInfo info : contacts)
        {
            String num = info.number;
            if (num != null && num.length() > 0)
            {
                if (info.number.endsWith(number))
                {
                    rs = info;
                    break;
                }
            }

        }
        return rs;
    }

    /**
     * Splits seconds into hours, minutes and seconds, skipping zero parts: 3725 gives 1 hour, 2
     * minutes, 5 seconds, while 3600 gives only the hour part. Zero or negative input yields an
     * empty string.
     */
    private String formatDuration(int duration)
    {
        StringBuilder builder = new StringBuilder();
        if (duration >= 3600)
        {
            builder.append(duration / 3600 + getString(R.string.m_hour));
            duration %= 3600;
        }
        if (duration >= 60)
        {
            builder.append(duration / 60 + getString(R.string.minute));
            duration %= 60;
        }
        if (duration > 0)
        {
            builder.append(duration + getString(R.string.second));
        }
        return builder.toString();
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response)
    {
        // Every reply must carry an integer CID and a numeric result code, since both are
        // converted here without checks.
        int cid = (Integer) response.get("CID");
        int resultCode = Integer.valueOf(JsonMessages.getResultCode(response));
        JSONObject pl = (JSONObject) response.get("PL");
        switch (cid)
        {
        case 40122:
            if (resultCode == 1)
            {
                if (pl != null)
                {
                    // A reply with result 1 replaces the whole list, and the raw array is cached
                    // under the same key loadCachedLogs reads. An empty array clears the list and
                    // shows the empty layout again.
                    JSONArray arr = (JSONArray) pl.get("List");
                    callLogs.clear();
                    for (int i = 0; i < arr.size(); i++)
                    {
                        JSONObject log = (JSONObject) arr.get(i);
                        callLogs.add(toCallLogItem(log));
                    }
                    adapter.notifyDataSetChanged();
                    app.setStringValue("call_log_data" + watchId, arr.toString());
                    if (callLogs.size() > 0)
                    {
                        noLogLayout.setVisibility(View.GONE);
                        callLogList.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        noLogLayout.setVisibility(View.VISIBLE);
                        callLogList.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // 通讯录返回
        case 60022:
            if (resultCode == 1)
            {
                if (pl != null)
                {
                    // The white list is parsed with parseRawContacts instead of the sorted parser
                    // and cached under the "adult_phone_number" key, which loadContacts does not
                    // read.
                    String cache = (String) pl.get("phone_white_list");
                    contacts = JsonMessages.parseRawContacts(cache);
                    app.setStringValue(watchId + "adult_phone_number", cache);
                }
            }
            else
            {
                // Only this case tells the user about a failed result; the others ignore it.
                ToastHelper.showMultilineToast(CallLogActivity.this, getString(R.string.phone_network_error_prompt),
                        Toast.LENGTH_SHORT);
            }
            break;
        // 同步电话本返回
        case 70142:
            if (resultCode == 1)
            {
                if (pl != null)
                {
                    Object syncArray = pl.get("sync_array");
                    // Cached under the same key loadContacts reads, so the next opening of the
                    // screen starts with these contacts; items already in callLogs are not
                    // renamed.
                    String cache = ((JSONArray) syncArray).toString();
                    contacts = JsonMessages.parseSortedContacts(cache);
                    app.setStringValue(watchId + "device_contact", cache);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The item id is simply the row position.
     */
    private class CallLogAdapter extends BaseAdapter
    {

        private ArrayList<CallLogItem> items;

        private Context context;

        public CallLogAdapter(Context context, ArrayList<CallLogItem> items)
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            CallLogItem log = items.get(position);
            // Recycled rows reuse the ViewHolder stored in the view tag, so findViewById runs only
            // when a row is inflated.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.call_log_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_call_log_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.tv_call_log_number);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_call_log_time);
                holder.durationView = (TextView) convertView.findViewById(R.id.tv_call_log_duration);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_call_log_type);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // A number of "-1" is treated like a missing one and shown as the unknown-number text.
            if (log.getNumber() != null && log.getNumber().length() > 0 && !log.getNumber().equals("-1"))
            {
                holder.numberView.setText(log.getNumber());
                holder.numberView.setVisibility(View.VISIBLE);
            }
            else
            {
                // The unknown branch also makes the number line visible, so a recycled row does
                // not keep a hidden state from before.
                holder.numberView.setText(R.string.unknown_number);
                holder.numberView.setVisibility(View.VISIBLE);
            }
            if (log.getName() != null && log.getName().length() > 0)
            {
                holder.nameView.setText(log.getName());
            }
            else
            {
                // With no name, the number text moves into the name field and the number line is
                // hidden. Rows with a name keep the number line visible, known or unknown.
                holder.nameView.setText(holder.numberView.getText());
                holder.numberView.setVisibility(View.GONE);
            }
            holder.timeView.setText(TimeUtil.formatDisplayTime(CallLogActivity.this, log.getTime()));
            // Type codes pick icon, colors and duration text: 1 uses the outgoing icon, 3 and 4
            // the incoming icon, and 2 the missed icon with the failure color. A zero duration
            // shows the not_accept text for type 1 and the hang_up text for type 3.
            switch (log.getType())
            {
            case 1:
                holder.nameView.setTextColor(getResources().getColor(R.color.color_7));
                holder.typeIcon.setImageResource(R.drawable.call_out_0);
                if (log.getDuration() == 0)
                {
                    holder.durationView.setText(R.string.not_accept);
                }
                else
                {
                    holder.durationView.setText(getString(R.string.callout) + formatDuration(log.getDuration()));
                }
                holder.durationView.setTextColor(getResources().getColor(R.color.color_5));
                break;
            case 4:
                holder.nameView.setTextColor(getResources().getColor(R.color.color_7));
                holder.typeIcon.setImageResource(R.drawable.call_in_0);
                // Type 4 shows the hang_up text whatever the duration.
                holder.durationView.setText(R.string.hang_up);
                holder.durationView.setTextColor(getResources().getColor(R.color.color_5));
                break;
            case 3:
                holder.nameView.setTextColor(getResources().getColor(R.color.color_7));
                holder.typeIcon.setImageResource(R.drawable.call_in_0);
                if (log.getDuration() != 0)
                {
                    holder.durationView.setText(getString(R.string.call_in) + formatDuration(log.getDuration()));
                }
                else
                {
                    holder.durationView.setText(R.string.hang_up);
                }
                holder.durationView.setTextColor(getResources().getColor(R.color.color_5));
                break;
            case 2:
                holder.nameView.setTextColor(getResources().getColor(R.color.color_fail));
                holder.typeIcon.setImageResource(R.drawable.missed_call_in_0);
                holder.durationView.setText(R.string.not_accept);
                holder.durationView.setTextColor(getResources().getColor(R.color.color_fail));
                break;
            }
            return convertView;
        }
    }

    /**
     * Keeps a row's child views so getView can refill them without looking them up again.
     */
    private class ViewHolder
    {
        TextView nameView, numberView, timeView, durationView;

        ImageView typeIcon;
    }

    @Override
    public void onClick(View v)
    {
        // Only the title back button registers this listener, and it closes the screen.
        if (v == backButton)
        {
            finish();
        }
    }

}
