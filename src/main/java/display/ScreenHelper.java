package display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/** The screen's size and the app's version name. */
public class ScreenHelper {
    private final Context context;
    private final DisplayMetrics metrics;

    private ScreenHelper(Context context) {
        this.context = context.getApplicationContext();
        this.metrics = context.getResources().getDisplayMetrics();
    }

    public static ScreenHelper getInstance(Context context) {
        return new ScreenHelper(context);
    }

    public static ScreenHelper getScreenInfo(Context context) {
        return getInstance(context);
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getHeight() {
        return metrics.heightPixels;
    }

    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
