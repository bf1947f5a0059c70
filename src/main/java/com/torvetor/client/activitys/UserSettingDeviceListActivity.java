/*
 * Lists the current user's watches and opens a watch's detail screen when one is tapped. The
 * adapter is rebuilt from the user's watch list on every onResume, so a watch bound through
 * BindNewActivity appears on return. A tap makes that watch current in the app and passes its
 * watch id to DeviceDetailActivity. The header offers back and add-device actions.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;

import app.model.WatchInfo;

import app.util.ImageLoader;

public class UserSettingDeviceListActivity extends NormalActivity implements View.OnClickListener {

    private final String tag = "UserSettingDeviceListActivity";

    private ImageButton ivTitleBack;

    private ListView devicesList;
	private TextView addDeviceButton;

    private TorvetorApp torvetorApp = null;

	DeviceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting_device_list);
        this.torvetorApp = (TorvetorApp) getApplication();

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("选择定位电话");

        devicesList = (ListView) findViewById(R.id.devices_list);

        ivTitleBack = (ImageButton) findViewById(R.id.iv_title_back);
        ivTitleBack.setOnClickListener(this);
        addDeviceButton = (TextView) findViewById(R.id.add_device);
        addDeviceButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.loadDevices();
    }

    /**
     * The adapter wraps the list returned by getWatchList, and the click handler reads that list
     * again by position, so both must see the same order.
     */
    public void loadDevices() {
        adapter = new DeviceListAdapter(this, this.app.getCurUser().getWatchList());
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped watch becomes current before the detail screen starts.
                torvetorApp.setCurWatch(torvetorApp.getCurUser().getWatchList().get(position));
                Intent intent5 = new Intent(UserSettingDeviceListActivity.this, DeviceDetailActivity.class);
                intent5.putExtra("watch_id", torvetorApp.getCurUser().getWatchList().get(position).getWatchId());
                startActivity(intent5);
            }
        });
    }

    /**
     * Fills each row with a watch's name and masked head image; an item's id is just its position.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<WatchInfo> devices;

        public DeviceListAdapter(Context context, ArrayList<WatchInfo> devices) {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given. A recycled row keeps its
            // ViewHolder in its tag, so the view lookups are skipped.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.user_deviceslist_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.label = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(devices.get(position).getName());

            // The head image is looked up by head key and watch id, with default_dog as the
            // fallback.
            Drawable headDrawable = app.getHeadDrawable(getResources(), devices.get(position).getHeadKey(),
                    devices.get(position).getWatchId(), R.drawable.default_dog);

            ImageLoader.showMaskedImage(holder.icon, R.drawable.mask, headDrawable);

            return convertView;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }
    }

    private class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    @Override
    public void onClick(View view) {
		// Back closes the screen. Add opens BindNewActivity, and onResume reloads the list when
		// this screen returns.
		switch (view.getId()) {
		case R.id.iv_title_back:
            finish();
			break;
		case R.id.add_device:
            Intent intent = new Intent(this, BindNewActivity.class);
            startActivity(intent);
			break;
		}
    }
}
