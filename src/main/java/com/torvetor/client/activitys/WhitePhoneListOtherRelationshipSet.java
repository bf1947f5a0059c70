package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.IntPair;
import app.model.WatchInfo;

/**
 * The "other" relations (indexes 8..23 of app.getRelations()) for one whitelist number. Row p stands
 * for relation 8 + p; relations held by another adult number of the watch are locked, except the
 * one of the entry being edited ("attri"). The number comes from WhitePhoneNumberSet; the result
 * (code 2) carries number, sub_number and the chosen "attri".
 */
public class WhitePhoneListOtherRelationshipSet extends NormalActivity implements
        View.OnClickListener {

    private View backButton;
    private Button nextButton;
    private ListView relationList;
    private TextView titleView;
    private OtherRelationAdapter adapter;
    private ArrayList<HashMap<String, Object>> relationItems;
    /** Chosen relation index (8..23); -1 until a row is tapped. */
    private int selectedIndex = -1;
    /** Relation of the entry being edited, or -1 when adding; it stays selectable. */
    private int attriIndex = -1;
    private ArrayList<Integer> adultPositions;
    private String number;
    private String subNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_white_list_other_relationship_set);
        Intent intent = getIntent();
        attriIndex = intent.getIntExtra("attri", -1);
        if (attriIndex >= 8) {
            selectedIndex = attriIndex;
        }
        number = intent.getStringExtra("number");
        subNumber = intent.getStringExtra("sub_number");

        // Same store as WhitePhoneListRelationshipSet: groups of three, the second is the relation.
        adultPositions = new ArrayList<Integer>();
        WatchInfo watch = app.getCurrentUser().getCurrentWatch();
        ArrayList<String> adultNums = app.getStringList(watch.getId() + "adult_phone_number");
        if (adultNums.size() >= 3 && (adultNums.get(1).length() == 1 || adultNums.get(1).length() == 2)) {
            for (int i = 0; i + 1 < adultNums.size(); i += 3) {
                adultPositions.add(Integer.parseInt(adultNums.get(i + 1)));
            }
        }

        relationItems = new ArrayList<HashMap<String, Object>>();
        adapter = new OtherRelationAdapter(this, relationItems, R.layout.relationship_list_item,
                new String[] { "imgHead", "relationDetail", "selected" },
                new int[] { R.id.relaiton_avatar, R.id.relaiton_name, R.id.iv_selected });
        relationList = (ListView) findViewById(R.id.relation_list);
        relationList.setAdapter(adapter);
        relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isLocked(8 + position)) {
                    return;
                }
                selectedIndex = 8 + position;
                adapter.notifyDataSetChanged();
            }
        });
        initViews();
    }

    private boolean isLocked(int relation) {
        return adultPositions.contains(relation) && relation != attriIndex;
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(attriIndex == -1 ? R.string.add_family_number : R.string.modify_family_number);

        List<IntPair> relations = app.getRelations();
        for (int i = 8; i < relations.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("imgHead", relations.get(i).first);
            map.put("relationDetail", getText(relations.get(i).second).toString());
            map.put("selected", R.drawable.radio_bt_0);
            relationItems.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (nextButton == v) {
            if (selectedIndex == -1) {
                return;
            }
            Intent intent = new Intent(this, WhitePhoneNumberSet.class);
            intent.putExtra("title", titleView.getText().toString());
            intent.putExtra("attri", selectedIndex);
            intent.putExtra("number", number);
            if (subNumber != null) {
                intent.putExtra("sub_number", subNumber);
            }
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (requestCode == 1 && resultCode == 1) {
            data.putExtra("attri", selectedIndex);
            setResult(2, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class OtherRelationAdapter extends SimpleAdapter {

        OtherRelationAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            v.findViewById(R.id.iv_selected).setBackgroundResource(
                    selectedIndex == 8 + position ? R.drawable.radio_bt_1 : R.drawable.radio_bt_0);
            v.findViewById(R.id.cover).setVisibility(isLocked(8 + position) ? View.VISIBLE : View.INVISIBLE);
            v.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
            return v;
        }
    }
}
