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

    /** A content URI other apps may read for a file of the app (FileProvider, res/xml/file_paths). */
    public static android.net.Uri getFileUri(Context context, java.io.File file) {
        return android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static android.net.Uri getUriForFile(Context context, java.io.File file) {
        return getFileUri(context, file);
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteDir(java.io.File dir) {
        CacheCleaner.deleteRecursively(dir);
    }
}
