/*
 * Wipes the app's local data in stages. clearAllCaches runs the cache-directory, database,
 * shared-preference, internal-files and external-cache steps in that order, and each step can also
 * be called on its own. Directories are removed either by deleteRecursively, which deletes a whole
 * tree depth-first, or by deleteChildren, which deletes only the entries directly inside one
 * directory.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheCleaner {
    public static void clearAllCaches(Context context) {
        clearCacheDir(context);
        clearDatabases(context);
        clearPreferences(context);
        clearFilesDir(context);
        clearExternalCache(context);
    }

    public static void clearDatabases(Context context) {
        String dataPath = context.getFilesDir().getPath();
        // The databases directory is found as the parent of one database's path, and that database
        // file does not have to exist.
        File dbDir = new File(context.getDatabasePath("torvetor.db").getParent());
        deleteChildren(dbDir);
    }

    public static void clearExternalCache(Context context) {
        // External storage is touched only while it is mounted; otherwise this step does nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File extCache = new File(context.getExternalCacheDir(), "Torvetor");
            deleteRecursively(extCache);
        }
    }

    public static void clearPreferences(Context context) {
        // apply() empties the preference file in memory at once and writes the change to disk
        // asynchronously.
        context.getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void deleteRecursively(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }

            if (file.isFile()) {
                file.delete();
                return;
            }

            if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                // listFiles returns null on an I/O error, and that case is handled like an empty
                // directory.
                if (childFile == null || childFile.length == 0) {
                    file.delete();
                    return;
                }

                // Children are deleted first because File.delete fails on a directory that still
                // has entries.
                for (File f : childFile) {
                    deleteRecursively(f);
                }
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteChildren(File file) {
        if (file != null && file.exists() && file.isDirectory() && file.listFiles() != null) {
            for (File child : file.listFiles()) {
                child.delete();
            }
        }
    }

    public static void clearFilesDir(Context context) {
        File file = context.getFilesDir();
        deleteRecursively(file);
    }

    public static void clearCacheDir(Context context) {
        deleteChildren(context.getCacheDir());
    }
}
