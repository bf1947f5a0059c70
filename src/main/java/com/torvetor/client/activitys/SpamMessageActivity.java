/*
 * Lists the pending chat messages of one watch as spam SMS rows, opens a detail screen on tap and
 * offers two actions on long press. The watch is looked up from the "watch_id" extra in onCreate,
 * and if it is not found the screen closes before any view or receiver is set up. Messages are
 * read from ChatDatabase into the shared messages list, which the adapter reads directly. Every
 * reload therefore clears that list, refills it and then notifies the adapter. A broadcast
 * receiver registered in onCreate and removed in onDestroy reloads the list when a spam notice
 * arrives or when a long-press action announces a change.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;

import app.chat.ChatDatabase;
import app.model.ChatMessage;
import app.model.WatchInfo;
import popup.ActionPopupWindow;
import app.util.TimeUtil;

public class SpamMessageActivity extends NormalActivity {

    /**
     * Resolved once in onCreate from the watch_id extra; its gid keys every database read and the
     * per-watch new-spam flag.
     */
    private WatchInfo watch;
    private String watchId;
    private ImageButton backButton;

    private ListView listView;
    /**
     * Backing list shared by the adapter and the click handlers, so ListView positions index
     * straight into it; each change is followed by notifyDataSetChanged.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    private SpamMessageAdapter adapter;
    private RelativeLayout emptyLayout;
    private ActionPopupWindow dialog;
    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver receiver5;

    private void initListView() {

        final ChatDatabase chatDatabase = ChatDatabase.getInstance(app.getApplicationContext());
        // The list is filled before the adapter is attached, so the first layout pass already has
        // rows.
        chatDatabase.readPendingChatMsg(watch.getGid(), messages);
        adapter = new SpamMessageAdapter(SpamMessageActivity.this);
        // set this adapter for list view
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Only the content and time of the tapped row are passed; SpamSmsActivity splits
                // the content itself, the same way the row does.
                Intent it = new Intent(SpamMessageActivity.this, SpamSmsActivity.class);
                String content = messages.get(position).getContent();
                String time=messages.get(position).getTime();

                // 传动态消息内容
                it.putExtra("spam_sms_content", content);
                // The key, leading space included, must match exactly the one SpamSmsActivity
                // reads, or getStringExtra there returns null for the time.
                it.putExtra(" spam_sms_time",time);
                startActivity(it);

            }

        });

        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured as final so the popup's first button acts on the row that was
                // long-pressed, even if a reload refills the list before the button is tapped.
                final ChatMessage message = messages.get(position);
                // The first listener changes only this message, and the second deletes messages
                // for the whole watch. Both dismiss the popup and then send the clear broadcast,
                // which this activity's own receiver turns into a reload and an empty-state
                // update.
                dialog = new ActionPopupWindow(SpamMessageActivity.this, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The status is set on the object before it is written, so updateChatMsg2
                        // stores the new status under the same message id and time.
                        message.setStatus(4);
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(getApplicationContext());
                        String messageId = message.getMsgId();
                        chatDatabase.updateChatMsg2(messageId, message, message.getTime());
                        sendBroadcast(new Intent("com.torvetor.client.action.clear.spam.sms.notice"));


                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(getApplicationContext());
                        // Removes every message of this watch whose state is 5, not only the
                        // long-pressed one.
                        chatDatabase.deleteChatMsgsByState(watch.getGid(), 5);

                        sendBroadcast(new Intent("com.torvetor.client.action.clear.spam.sms.notice"));



                    }
                }, false);
                // Returning true consumes the long press, so the item-click listener does not also
                // open the detail screen.
                dialog.showAtLocation(findViewById(R.id.spam_message_layout), Gravity.CENTER, 0, 0);
                return true;


            }
        });


    }


    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        listView = (ListView) findViewById(R.id.spam_msg_listview);
        emptyLayout = (RelativeLayout) findViewById(R.id.layout_no_spam_msg);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spam_message);
        Intent intent = getIntent();
        watchId = intent.getStringExtra("watch_id");
        // A null result means the current user has no watch with this id; the early return then
        // skips the views, the list and the receiver.
        watch = app.getCurUser().findWatchById(watchId);
        if (watch == null) {
            // finish this
            finish();

            return;
        }
        initViews();
        initListView();
        // Both actions reload the list from the database. Only the receive action clears the
        // stored new-spam flag, and only the clear action recomputes the empty layout.
        receiver5 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.torvetor.client.action.receive.spam.sms.notice")) {
                    messages.clear();
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(app.getApplicationContext());
                    chatDatabase.readPendingChatMsg(watch.getGid(), messages);
                    adapter.notifyDataSetChanged();
                    // The key is the prefix plus the watch gid, so each watch has its own new-spam
                    // marker; onResume clears the same key.
                    app.setBooleanValue("has_new_spam_sms" + watch.getGid(), false);
                }else if(action.equals("com.torvetor.client.action.clear.spam.sms.notice")){
                    messages.clear();
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(app.getApplicationContext());
                    chatDatabase.readPendingChatMsg(watch.getGid(), messages);
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(messages.size()==0 ? View.VISIBLE : View.GONE);

                }
            }
        };


        // 注册receiver
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.torvetor.client.action.receive.spam.sms.notice");
        iFilter.addAction("com.torvetor.client.action.clear.spam.sms.notice");

        registerReceiver(receiver5, iFilter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver5 != null) {
            unregisterReceiver(receiver5);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empty-state visibility is recomputed on resume and after a clear broadcast. A reload by
        // the receive broadcast while the screen is showing does not change it.
        if(messages.size()==0){
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }

        // Clearing the same per-watch key the receiver uses marks this watch's spam as seen each
        // time the screen comes to the front.
        app.setBooleanValue("has_new_spam_sms" + watch.getGid(), false);

    }


    /**
     * Inner class, so it reads the activity's messages list and layout inflater directly and holds
     * no data of its own.
     */
    class SpamMessageAdapter extends BaseAdapter {

        private Context context;

        public SpamMessageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int arg0) {
            return messages.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row position doubles as the id, so ids shift whenever the list is reloaded.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            View view;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in the tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.spam_sms_item, null);
                holder.layout = (RelativeLayout) view.findViewById(R.id.layout_spam_sms);
                holder.titleView = (TextView) view.findViewById(R.id.tv_message_title);
                holder.contentView = (TextView) view.findViewById(R.id.tv_message_content);
                holder.timeView = (TextView) view.findViewById(R.id.tv_message_time);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ChatMessage message = messages.get(position);
            String content = message.getContent();
            // The title is the text before the first space, and the body is the text after the
            // first newline. Example: "Sender 12:00\nHello" shows title "Sender" and body "Hello".
            // Content with no space is shown whole as the title.
            int seperator=content.indexOf(" ");
            String title=seperator<0 ? content : content.substring(0, seperator);
            String msgContent=content.substring(content.indexOf("\n")+1);

            String time = message.getTime();
            String showTime = TimeUtil.formatShowTime(SpamMessageActivity.this, time);
            holder.titleView.setText(title);
            holder.contentView.setText(msgContent);
            holder.timeView.setText(showTime);


            return view;


        }
    }

    /**
     * Caches the child views of one spam_sms_item row and is stored as that row's tag.
     */
    class ViewHolder {
        RelativeLayout layout;
        TextView titleView;
        TextView contentView;
        TextView timeView;


    }


}
