package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.WatchInfo;
import model.GroupMember;

/**
 * Rows of a watch's group members (WatchInfo.getMembers()), one name per row; reads the watch's
 * live list, so callers change it and call notifyDataSetInvalidated().
 */
public class GroupAdapter extends BaseAdapter {
    private final WatchInfo watch;
    private final Activity activity;

    public GroupAdapter(WatchInfo watch, Activity activity) {
        this.watch = watch;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return watch == null ? 0 : watch.getMembers().size();
    }

    @Override
    public Object getItem(int position) {
        return watch.getMembers().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        GroupMember member = (GroupMember) getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(member.getName());
        return convertView;
    }
}
