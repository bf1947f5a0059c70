import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The host's part, and no more: starts the backend stand-in on loopback and points the app at it,
 * starts the launcher activity (or the class in -Dlaunch.activity, as an explicit intent would),
 * taps the views whose id names -Dlaunch.taps lists (comma-separated) in order, letting the main
 * looper run between taps, then prints the visible texts of the screen on top and writes
 * target/screen.png. Run: mvn -q test -Dtest=Launch [-Dlaunch.activity=...] [-Dlaunch.taps=a,b]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        BackendServer server = startServer(RuntimeEnvironment.getApplication());
        try {
            Activity top = start(System.getProperty("launch.activity", ""));
            for (String id : System.getProperty("launch.taps", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    top = tap(id.trim());
                }
            }
            show(top);
        } finally {
            server.stop();
        }
    }

    /** The backend stand-in with its shipped data, and the setting that points the app at it. */
    public static BackendServer startServer(Context context) throws Exception {
        BackendServer server = new BackendServer(0, new File("stubs/backend/data.json"));
        server.start();
        context.getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putString("websocket_ip_addr", "127.0.0.1:" + server.getPort())
                .putString("server_public_key", server.getPublicKeyBase64())
                .commit();
        return server;
    }

    /** Starts the named activity class, or the manifest's launcher when the name is empty. */
    public static Activity start(String className) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        if (className.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            intent.setClassName(context, found.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(context, className);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup().get();
        return settle();
    }

    private static Activity current;

    /** Lets the main looper run as a device would, starting each activity asked for; returns the top one. */
    public static Activity settle() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        return current;
    }

    /** Taps the view with this id name in the dialog on top, else in the top activity. */
    public static Activity tap(String idName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (v == null) {
            v = current.findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " on " + current);
        }
        v.performClick();
        return settle();
    }

    /** The texts a person sees on the top window. */
    public static List<String> visibleTexts(Activity top) {
        List<String> texts = new ArrayList<String>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        } else if (top != null) {
            collect(top.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static void show(Activity top) throws Exception {
        System.out.println("Screen: " + (top == null ? "none" : top.getClass().getName()));
        for (String t : visibleTexts(top)) {
            System.out.println("  " + t);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
