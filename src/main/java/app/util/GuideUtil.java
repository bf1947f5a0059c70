package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** The guide pages show once for each version of the app. */
public class GuideUtil {

    /** True the first time it is asked for this version; it then counts as shown. */
    public static boolean isGuideNeeded(Context context) {
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
        SharedPreferences prefs = context.getSharedPreferences("torvetor_share", Context.MODE_PRIVATE);
        if (prefs.getInt("guide_shown_version", -1) == version) {
            return false;
        }
        prefs.edit().putInt("guide_shown_version", version).apply();
        return true;
    }
}
