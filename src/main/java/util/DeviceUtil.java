package util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/** What the login tells the server about this phone: its region and a client descriptor. */
public class DeviceUtil {

    public static String getRegion(Context context) {
        return Locale.getDefault().getCountry();
    }

    /** Starts every descriptor this phone sends, so the server's echo of it is known as our own. */
    public static String getClientPrefix(Context context) {
        return "android_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAds(Context context) {
        return getClientPrefix(context) + "_" + Build.VERSION.SDK_INT + "_" + Build.MODEL;
    }
}
