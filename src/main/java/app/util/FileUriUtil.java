package app.util;

import android.content.Context;

import util.DeviceUtil;

/** File URIs for sharing, and the login's device fields (held by util.DeviceUtil). */
public class FileUriUtil {

    public static String getRegion(Context context) {
        return DeviceUtil.getRegion(context);
    }

    public static String getAds(Context context) {
        return DeviceUtil.getAds(context);
    }

    public static String getAdsInfo(Context context) {
        return DeviceUtil.getAds(context);
    }
}
