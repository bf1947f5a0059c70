package com.torvetor.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The image view of the share screen's map picture. */
public class ImageViewCustom extends ImageView {
    public ImageViewCustom(Context context) {
        super(context);
    }

    public ImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
