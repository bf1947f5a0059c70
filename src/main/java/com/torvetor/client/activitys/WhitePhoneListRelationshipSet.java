/*
 * Lets the user choose a family relation for a phone number from a fixed list of nine rows; the
 * last row opens a separate screen for other relations. Relations already used by stored adult
 * numbers are covered and cannot be picked, except the one being edited, which arrives as the
 * "attri" extra. Pressing next with a row selected opens WhitePhoneNumberSet as request 1. The
 * result from that screen, or from the other-relation screen, is stamped and passed back with
 * result code 1, and then this screen closes.
 */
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

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.WatchInfo;

import app.util.TimeUtil;

public class WhitePhoneListRelationshipSet extends NormalActivity implements
        View.OnClickListener {

    private WatchInfo prefs;
    private View backButton;
    private Button nextButton;
    private ListView relationList;
    ArrayList<HashMap<String, Object>> relationItems;
    private RelationAdapter adapter;
    private TextView titleView;
    /**
     * Index of the highlighted row, or -1 when nothing is chosen. The next button does nothing
     * while this is -1.
     */
    private int selectedIndex = -1;
    /**
     * The relation being edited, fixed at creation from the incoming "attri". A value of -1 means
     * a new number is being added, and it also decides the title.
     */
    private int edititemposition = -1;
    private String number;
    private String subNumber;

    /**
     * Relation indices already used by stored numbers. Rows listed here are blocked unless they
     * equal edititemposition.
     */
    private ArrayList<Integer> adultPositions;

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent data) {
        // A null data intent leaves this screen open, so backing out of a child screen without a
        // result returns here.
        if (data == null) {
            return;
        }
        // Request 1 gets the chosen index added, because WhitePhoneNumberSet returns only the
        // numbers. Request 2 gets only a time stamp id.
        if(1 == arg0 && 1 == arg1)
        {
             data.putExtra("attri", selectedIndex);
             data.putExtra("timeStampId", TimeUtil.getTimeStampId());
        }else if( 2== arg0 && 2== arg1)
        {
              data.putExtra("timeStampId", TimeUtil.getTimeStampId());
        }
        // Any non-null data is forwarded with result code 1, and this screen closes whatever the
        // request and result codes were.
        WhitePhoneListRelationshipSet.this.setResult(1, data);
        this.finish();
        super.onActivityResult(arg0, arg1, data);
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            this.finish();
        } else if (nextButton == v) {
            if (selectedIndex != -1) {
                Intent intent = new Intent(this,
                        WhitePhoneNumberSet.class);
                intent.putExtra("title", titleView.getText().toString());
                intent.putExtra("attri",
                        selectedIndex);
                intent.putExtra("number",
                        number);
                // The secondary number is passed only when one came in; otherwise the next screen
                // leaves its secondary field empty.
                if (null != subNumber) {
                    intent.putExtra(
                            "sub_number",
                            subNumber);
                }
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_white_list_relationship_set);
        app = ((TorvetorApp) getApplication());
        prefs = ((TorvetorApp) getApplication()).getAccount().getCurrentWatch();
        adultPositions = new ArrayList<Integer>();
        Intent intent = this.getIntent();

        selectedIndex = intent.getIntExtra(
                "attri", -1);
        this.edititemposition = this.selectedIndex;
        number = intent.getStringExtra("number");
        subNumber = intent
                .getStringExtra("sub_number");

        adultPositions = new ArrayList<Integer>();
        ArrayList<String> adultNums = app.getStringList(prefs.getId()
                + "adult_phone_number");
        // stored in groups of three; the second entry of each group is the relation index
        if (null != adultNums && 0 != adultNums.size()) {
            // Parsing runs only when there is at least one group and the first relation entry has
            // one or two characters. The list length is expected to be a multiple of three,
            // because each step reads i + 1. For example, ["p1","2","x","p2","5","y"] yields
            // positions [2, 5].
            if (adultNums.size() >= 3) {
                if (adultNums.get(1).length() == 1
                        || adultNums.get(1).length() == 2) {
                    for (int i = 0; i < adultNums.size(); i += 3) {
                        adultPositions.add(Integer.parseInt(adultNums
                                .get(i + 1)));
                    }
                }
            }
        }

        relationItems = new ArrayList<HashMap<String, Object>>();
        adapter = new RelationAdapter(this, relationItems,
                R.layout.relationship_list_item, new String[] { "imgHead",
                        "relationDetail", "selected" }, new int[] {
                        R.id.relaiton_avatar, R.id.relaiton_name,
                        R.id.iv_selected });

        relationList = (ListView) findViewById(R.id.relation_list);
        relationList.setAdapter(adapter);
        relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Rows used by another number are ignored, but row 8 always responds because it
                // opens the other-relation screen.
                if (adultPositions.contains(arg2)
                        && arg2 != edititemposition) {
                    if (arg2 != 8) {
                        return;
                    }
                }
                if (arg2 == 8) {
                    Intent intent = new Intent(
                            WhitePhoneListRelationshipSet.this,
                            WhitePhoneListOtherRelationshipSet.class);
                    // The other-relation screen receives the relation being edited, not the
                    // current selection.
                    intent.putExtra(
                            "attri",
                            edititemposition);
                    intent.putExtra(
                            "number",
                            number);
                    if (null != subNumber) {
                        intent.putExtra(
                                "sub_number",
                                subNumber);
                    }
                    startActivityForResult(intent, 2);
                } else {
                    // Picking an ordinary row only moves the radio mark; nothing is returned until
                    // next is pressed.
                    selectedIndex = arg2;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        if (edititemposition == -1) {
            titleView.setText(this.getText(R.string.add_family_number));
        } else {
            titleView.setText(this.getText(R.string.modify_family_number));
        }
        // Rows 6 and 7 reuse the avatars of rows 4 and 5, while their labels differ.
        int[] relationAvatars = new int[] { R.drawable.relation_0,
                R.drawable.relation_1, R.drawable.relation_2,
                R.drawable.relation_3, R.drawable.relation_4,
                R.drawable.relation_5, R.drawable.relation_4,
                R.drawable.relation_5, R.drawable.relation_other, };
        String[] relations = new String[] { this.getText(R.string.relation_0).toString(),
                this.getText(R.string.relation_1).toString(),
                this.getText(R.string.relation_2).toString(),
                this.getText(R.string.relation_3).toString(),
                this.getText(R.string.relation_4).toString(),
                this.getText(R.string.relation_5).toString(),
                this.getText(R.string.relation_6).toString(),
                this.getText(R.string.relation_7).toString(),
                this.getText(R.string.relation_other).toString() };

        // Nine rows, indices 0 to 8, match the length of both arrays. Row 8 is the other-relation
        // entry, which getView and the click handler treat specially.
        for (int i = 0; i <= 8; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("imgHead", relationAvatars[i]);
            map.put("relationDetail", relations[i]);
            map.put("selected", R.drawable.radio_bt_0);
            relationItems.add(map);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds per-row state that SimpleAdapter's field binding cannot express, reading selectedIndex,
     * adultPositions and edititemposition from the enclosing activity.
     */
    private class RelationAdapter extends SimpleAdapter {

        public RelationAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Both branches set the background because a row view may be reused, so a leftover
            // mark must be cleared.
            if (selectedIndex == position) {
                view.findViewById(R.id.iv_selected)
                        .setBackgroundResource(R.drawable.radio_bt_1);
            } else {
                view.findViewById(R.id.iv_selected)
                        .setBackgroundResource(R.drawable.radio_bt_0);
            }

            // The cover marks rows used by another number. Row 8 is never covered, and neither is
            // the row being edited.
            if (adultPositions.contains(position)
                    && position != WhitePhoneListRelationshipSet.this.edititemposition) {
                if (position == 8) {
                    view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.cover).setVisibility(View.VISIBLE);
                }
            } else {
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }
            // Row 8 shows a forward arrow in place of the radio mark, since choosing it opens
            // another screen rather than selecting it.
            if (position == 8) {
                view.findViewById(R.id.iv_selected).setVisibility(
                        View.INVISIBLE);
                view.findViewById(R.id.iv_member_next).setVisibility(
                        View.VISIBLE);
            } else {
                view.findViewById(R.id.iv_selected)
                        .setVisibility(View.VISIBLE);
                view.findViewById(R.id.iv_member_next).setVisibility(
                        View.INVISIBLE);
            }

            return view;
        }
    }
}
