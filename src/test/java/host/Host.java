package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

import backend.BackendServer;

import com.android.internal.telephony.ISms;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.activitys.AgreeMentAndPrivacyActivity;
import com.torvetor.client.activitys.MainActivity;
import com.torvetor.client.services.NetService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the device does for the app under Robolectric, and no more: it runs the main looper while
 * background threads work, starts the activities and services the app asks for, binds the bound
 * service, and taps views.
 */
public final class Host {
    private static final Map<String, Service> services = new HashMap<String, Service>();
    /** Activities started for a result, and the activity and request that await it. */
    private static final Map<Activity, Object[]> awaiting = new HashMap<Activity, Object[]>();
    private static Activity top;
    /** The activities started, oldest first: back from a finished one shows the one beneath. */
    private static final List<org.robolectric.android.controller.ActivityController<? extends Activity>> stack =
            new ArrayList<org.robolectric.android.controller.ActivityController<? extends Activity>>();

    static {
        // A spinner tells its listener of a selection only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private Host() {
    }

    /**
     * This device reaches no network beyond its own loopback: a request for any other host is
     * refused at once, as with no route to it. Its names are those of src/test/resources/hosts
     * (pom.xml's argLine); report.example, the location report server, is routed to its stand-in
     * on reportPort. Set at each server start: the selector is the JVM's, while each Robolectric
     * sandbox (one per graphics mode) has its own classes.
     */
    private static void network(final int reportPort) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String h = uri.getHost();
                if ("report.example".equals(h)) {
                    return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", reportPort)));
                }
                if (h == null || h.equals("localhost") || h.startsWith("127.")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /**
     * The backend stand-in on loopback with the shipped data, and the setting that points the app
     * at it; then NetService is bindable, as the system makes it for the app's bind.
     */
    public static BackendServer startServer() throws Exception {
        // A new test is a new device: nothing of the last one runs on.
        services.clear();
        awaiting.clear();
        stack.clear();
        top = null;
        // The device's alarm clock rings when its time comes.
        ShadowAlarmManager.setAutoSchedule(true);
        // The device's player plays the sounds the app gives it (Robolectric's refuses every source it is not told of).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The device is a phone with a SIM: its SMS service sends what the app gives it.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // Its contacts keep what the app saves in them.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        BackendServer server = new BackendServer(0, new File("stubs/backend/data.json"));
        server.start();
        network(server.reportPort());
        app().getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putString("websocket_ip_addr", "127.0.0.1:" + server.getPort())
                .putString("server_public_key", server.getPublicKeyBase64())
                .commit();
        bindable(NetService.class);
        // The offline-map screen binds its own service too.
        bindable(com.torvetor.client.services.OfflineMapService.class);
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes a bind to this service class reach one running instance, as the system would. */
    public static <T extends Service> T bindable(Class<T> type) {
        T service = service(type, new Intent(app(), type));
        IBinder binder = service.onBind(new Intent(app(), type));
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), type),
                new ComponentName(app(), type), binder);
        return service;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> T service(Class<T> type, Intent intent) {
        Service s = services.get(type.getName());
        if (s == null) {
            s = Robolectric.buildService(type, intent).create().get();
            services.put(type.getName(), s);
        }
        return (T) s;
    }

    /**
     * From the start: privacy consent given, the backend stand-in started, signed in on the login
     * screen with the Xiaomi button, on the main screen.
     */
    public static BackendServer loginFromStart() throws Exception {
        Application app = app();
        app.getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putBoolean("share_pref_privacy_policy_agreed", true).commit();
        BackendServer server = startServer();
        start(new Intent(app, AgreeMentAndPrivacyActivity.class));
        tap("btn_xiaomi_login");
        if (!await(() -> top instanceof MainActivity, 40)) {
            server.stop();
            // what the app logged of its link and the sign-in, to tell where the sign-in stopped
            List<String> log = java.nio.file.Files.readAllLines(new File(TorvetorApp.getStorageDir(), "torvetor.log").toPath());
            throw new AssertionError("not on the main screen but on " + top + "; the app's log:\n"
                    + String.join("\n", log.subList(Math.max(0, log.size() - 60), log.size())));
        }
        return server;
    }

    /** Starts an activity as an explicit intent would and lets the app settle. */
    public static Activity start(Intent intent) throws Exception {
        return start(intent, 5);
    }

    /** Starts an activity as an explicit intent would and runs the app for about seconds. */
    public static Activity start(Intent intent, int seconds) throws Exception {
        top = build(intent);
        return settle(seconds);
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        stack.add(c);
        return c.get();
    }

    /** Runs the main looper for about seconds * 1 s of app time, starting what the app asked for. */
    public static Activity settle(int seconds) throws Exception {
        Application app = app();
        for (int i = 0; i < seconds * 4; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                    service(type, next).onStartCommand(next, 0, 1);
                }
            }
            next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ShadowActivity.IntentForResult forResult = null;
                for (ShadowActivity.IntentForResult r; top != null
                        && (r = Shadows.shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                    if (r.intent == next) {
                        forResult = r;
                        break;
                    }
                }
                Activity caller = top;
                top = build(next);
                if (forResult != null && forResult.requestCode >= 0) {
                    awaiting.put(top, new Object[] {caller, next});
                }
            }
            deliverResults();
            back(app);
            destroyFinished();
            drawWindows();
        }
        return top;
    }

    /** The screen is drawn each frame, which is what runs a view's animation to its end. */
    @SuppressWarnings("unchecked")
    private static void drawWindows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : new ArrayList<View>((List<View>) views.get(global))) {
                if (v.getWidth() > 0) {
                    v.draw(new android.graphics.Canvas());
                }
            }
        } catch (Exception e) {
            // a window that cannot be drawn here is skipped, as a device skips a frame
        }
    }

    /** When the top activity finishes and starts none, the one beneath it shows again and resumes. */
    private static void back(Application app) {
        if (top == null || !top.isFinishing() || Shadows.shadowOf(app).peekNextStartedActivity() != null) {
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                top = a;
                stack.get(i).pause().resume();
                return;
            }
        }
    }

    /**
     * Destroys the finished activities (not the top one, nor one whose result is still to be
     * delivered), as the device does soon after they finish.
     */
    private static void destroyFinished() {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c
                : new ArrayList<org.robolectric.android.controller.ActivityController<? extends Activity>>(stack)) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed() && !awaiting.containsKey(a) && a != top) {
                stack.remove(c);
                c.pause().stop().destroy();
            }
        }
    }

    /** The user backs out of the app: every screen finishes and is destroyed; the services stay. */
    public static void leaveApp() throws Exception {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : stack) {
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        stack.clear();
        awaiting.clear();
        top = null;
        settle(1);
    }

    /** A finished activity's result goes back to the one that started it for it. */
    private static void deliverResults() {
        for (Activity done : new ArrayList<Activity>(awaiting.keySet())) {
            if (done.isFinishing()) {
                Object[] to = awaiting.remove(done);
                Activity caller = (Activity) to[0];
                Shadows.shadowOf(caller).receiveResult((Intent) to[1], Shadows.shadowOf(done).getResultCode(),
                        Shadows.shadowOf(done).getResultIntent());
                if (top == done) {
                    top = caller;
                }
            }
        }
    }

    /** Settles until the condition holds, for at most seconds of app time; returns whether it held. */
    public static boolean await(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 2 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
        return condition.getAsBoolean();
    }

    public static Activity settle() throws Exception {
        return settle(5);
    }

    public static Activity top() {
        return top;
    }

    /** The dialog on top, if one shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the view with this id name in the dialog on top, else in the top activity, then settles. */
    public static Activity tap(String idName) throws Exception {
        Context c = app();
        int id = c.getResources().getIdentifier(idName, "id", c.getPackageName());
        View v = dialog() != null ? dialog().findViewById(id) : null;
        if (v == null) {
            v = top.findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " on " + top);
        }
        return tap(v);
    }

    /** Taps v as a finger does, then settles. */
    public static Activity tap(View v) throws Exception {
        click(v);
        return settle();
    }

    /** Taps v as a finger does: a view that is not shown, not enabled or not clickable fails. */
    public static void click(View v) {
        if (!v.isShown() || !v.isEnabled() || !v.isClickable()) {
            throw new IllegalStateException("a finger can't tap " + v + ": shown " + v.isShown() + ", enabled " + v.isEnabled() + ", clickable " + v.isClickable());
        }
        v.performClick();
    }

    /** Taps the row at position of the list with this id name on the window on top, then settles. */
    public static Activity tapRow(String idName, int position) throws Exception {
        Context c = app();
        return tapRow((AbsListView) root().findViewById(c.getResources().getIdentifier(idName, "id", c.getPackageName())), position);
    }

    /** Taps the row at position of l, then settles: a list that is not shown or enabled, or a row it does not enable, fails. */
    public static Activity tapRow(AbsListView l, int position) throws Exception {
        if (!l.isShown() || !l.isEnabled() || position >= l.getAdapter().getCount() || !l.getAdapter().isEnabled(position)) {
            throw new IllegalStateException("a finger can't tap row " + position + " of " + l);
        }
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        return settle();
    }

    /** The texts a person sees on the top window. */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<String>();
        View root = root();
        if (root != null) {
            collect(root, texts);
        }
        return texts;
    }

    /** The window on top: the dialog's, else the top activity's. */
    public static View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : top == null ? null : top.getWindow().getDecorView();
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
}
