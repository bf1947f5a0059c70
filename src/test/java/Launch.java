import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import backend.BackendServer;
import host.Host;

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
        BackendServer server = Host.startServer();
        try {
            Host.start(intent(System.getProperty("launch.activity", "")));
            for (String id : System.getProperty("launch.taps", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    Host.tap(id.trim());
                }
            }
            show();
        } finally {
            server.stop();
        }
    }

    /** The named activity, or the manifest's launcher when the name is empty. */
    private static Intent intent(String className) {
        Context context = Host.app();
        if (!className.isEmpty()) {
            return new Intent().setClassName(context, className);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        return intent.setClassName(context, found.get(0).activityInfo.name);
    }

    private static void show() throws Exception {
        System.out.println("Screen: " + (Host.top() == null ? "none" : Host.top().getClass().getName()));
        for (String t : Host.visibleTexts()) {
            System.out.println("  " + t);
        }
        View root = Host.root();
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
