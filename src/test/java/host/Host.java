package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import com.torvetor.client.services.NetService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
    private static Activity top;

    private Host() {
    }

    /**
     * The backend stand-in on loopback with the shipped data, and the setting that points the app
     * at it; then NetService is bindable, as the system makes it for the app's bind.
     */
    public static BackendServer startServer() throws Exception {
        BackendServer server = new BackendServer(0, new File("stubs/backend/data.json"));
        server.start();
        app().getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putString("websocket_ip_addr", "127.0.0.1:" + server.getPort())
                .putString("server_public_key", server.getPublicKeyBase64())
                .commit();
        bindable(NetService.class);
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes a bind to this service class reach one running instance, as the system would. */
    public static <T extends Service> T bindable(Class<T> type) {
        T service = service(type, new Intent(app(), type));
        IBinder binder = service.onBind(new Intent(app(), type));
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type), binder);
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

    /** Starts an activity as an explicit intent would and lets the app settle. */
    public static Activity start(Intent intent) throws Exception {
        top = build(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for about seconds * 1 s of app time, starting what the app asked for. */
    public static Activity settle(int seconds) throws Exception {
        Application app = app();
        for (int i = 0; i < seconds * 4; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && !services.containsKey(next.getComponent().getClassName())) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                    service(type, next).onStartCommand(next, 0, 1);
                }
            }
            next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = build(next);
            }
        }
        return top;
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
        v.performClick();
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
