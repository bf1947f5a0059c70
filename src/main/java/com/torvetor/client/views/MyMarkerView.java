package com.torvetor.client.views;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/** The marker shown over a selected value of the voltage curve; its look comes from the layout. */
public class MyMarkerView extends MarkerView {
    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
