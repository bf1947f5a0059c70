package com.torvetor.client.views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

/** The wheel of the step profile screens: a CustomerPickerView filled through setItems. */
public class WheelView extends CustomerPickerView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItems(List<String> items) {
        setData(items);
    }
}
