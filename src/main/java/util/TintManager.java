package util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** Colours the status bar of an activity whose status bar is translucent. */
public class TintManager {
    private final Window window;
    private boolean enabled;

    public TintManager(Activity activity) {
        window = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatusBarTintColor(int color) {
        if (enabled) {
            window.setStatusBarColor(color);
        }
    }

    /** Lets the content keep clear of the status bar. */
    public void applyTo(boolean fitSystemWindows, Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        root.setFitsSystemWindows(fitSystemWindows);
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).setClipToPadding(true);
        }
    }
}
