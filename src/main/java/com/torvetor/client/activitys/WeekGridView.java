/*
 * Sets up a grid of seven equal columns across the full screen width, with one-pixel gaps on a
 * grey background.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torvetor.client.R;

class WeekGridView extends GridView {

    private Context context;

    public WeekGridView(Context context) {
        super(context);
        this.context = context;
        setGridViewAttr();
    }

    private void setGridViewAttr() {
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setNumColumns(7);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setVerticalSpacing(1);
        this.setHorizontalSpacing(1);
        this.setBackgroundColor(context.getResources().getColor(
                R.color.xiaomi_bg_grey));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int itemWidth = dm.widthPixels / 7;
        // Centres the pixels left over from the integer division. On a 1080-pixel screen each item
        // is 154 wide, 1078 in total, so the left padding is 1.
        int firstColumn = (dm.widthPixels - itemWidth * 7) / 2;
        this.setPadding(firstColumn, 0, 0, 0);
    }
}
