// Stand-in for the AMap SDK OfflineMapManager (outside code, not available here)
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Offline maps. The catalogue (provinces and their cities, with sizes) is the map server's list,
 * read from the app asset {@code amap/offline_catalogue.json}:
 * [{"province":..., "cities":[{"city":..., "size":bytes}, ...]}, ...].
 * Downloads run one at a time from a queue on the main thread, reporting progress through
 * {@link OfflineMapDownloadListener#onDownload} until state 4 (installed); an installed city is
 * recorded as a file under {@code <MapsInitializer.sdcardDir>/offlinemap/} and is installed again
 * on the next start.
 */
public final class OfflineMapManager {
    public static final String CATALOGUE_ASSET = "amap/offline_catalogue.json";
    private static final long TICK_MS = 150;
    private static final int STEP = 10;

    private final Context context;
    private final OfflineMapDownloadListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
    private final ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
    private final LinkedList<OfflineMapCity> queue = new LinkedList<OfflineMapCity>();
    private OfflineMapCity current;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        public void run() {
            step();
        }
    };

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        loadCatalogue();
    }

    private void loadCatalogue() {
        try {
            InputStream in = context.getAssets().open(CATALOGUE_ASSET);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject po = arr.getJSONObject(i);
                OfflineMapProvince p = new OfflineMapProvince();
                p.setProvinceName(po.getString("province"));
                p.setUrl("offline://" + p.getProvinceName());
                JSONArray cs = po.optJSONArray("cities");
                for (int j = 0; cs != null && j < cs.length(); j++) {
                    JSONObject co = cs.getJSONObject(j);
                    OfflineMapCity c = new OfflineMapCity();
                    c.setCity(co.getString("city"));
                    c.setSize(co.optLong("size", 0));
                    c.setUrl("offline://" + c.getCity());
                    if (installedFile(c.getCity()).exists()) {
                        c.setState(OfflineMapStatus.SUCCESS);
                        c.setCompleteCode(100);
                    }
                    p.getCityList().add(c);
                    cities.add(c);
                }
                provinces.add(p);
            }
        } catch (Exception e) {
            // no catalogue shipped: the lists stay empty
        }
    }

    private File installedFile(String city) {
        String root = MapsInitializer.sdcardDir != null ? MapsInitializer.sdcardDir : context.getFilesDir().getAbsolutePath();
        return new File(new File(root, "offlinemap"), city + ".map");
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return new ArrayList<OfflineMapCity>(cities);
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return new ArrayList<OfflineMapProvince>(provinces);
    }

    /** Cities that are installed. */
    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> out = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity c : cities) if (c.getState() == OfflineMapStatus.SUCCESS) out.add(c);
        return out;
    }

    /** Cities downloading, waiting or paused. */
    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        ArrayList<OfflineMapCity> out = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity c : cities) {
            int s = c.getState();
            if (s == OfflineMapStatus.LOADING || s == OfflineMapStatus.UNZIP || s == OfflineMapStatus.WAITING
                    || s == OfflineMapStatus.PAUSE) out.add(c);
        }
        return out;
    }

    public OfflineMapCity getItemByCityName(String name) {
        for (OfflineMapCity c : cities) if (c.getCity().equals(name)) return c;
        return null;
    }

    private OfflineMapProvince provinceByName(String name) {
        for (OfflineMapProvince p : provinces) if (p.getProvinceName().equals(name)) return p;
        return null;
    }

    public void downloadByCityName(String name) throws AMapException {
        OfflineMapCity c = getItemByCityName(name);
        if (c == null) throw new AMapException("no offline map for city " + name);
        enqueue(c);
    }

    public void downloadByProvinceName(String name) throws AMapException {
        OfflineMapProvince p = provinceByName(name);
        if (p == null) throw new AMapException("no offline map for province " + name);
        for (OfflineMapCity c : p.getCityList()) enqueue(c);
    }

    private void enqueue(OfflineMapCity c) {
        if (c.getState() == OfflineMapStatus.SUCCESS || c == current || queue.contains(c)) return;
        c.setState(OfflineMapStatus.WAITING);
        queue.add(c);
        report(c);
        paused = false;
        if (current == null) startNext();
    }

    private void startNext() {
        current = queue.poll();
        if (current == null) return;
        current.setState(OfflineMapStatus.LOADING);
        report(current);
        main.postDelayed(tick, TICK_MS);
    }

    private void step() {
        if (current == null || paused) return;
        OfflineMapCity c = current;
        if (c.getcompleteCode() < 100) {
            c.setCompleteCode(Math.min(100, c.getcompleteCode() + STEP));
            report(c);
            main.postDelayed(tick, TICK_MS);
            return;
        }
        c.setState(OfflineMapStatus.UNZIP);
        report(c);
        try {
            File f = installedFile(c.getCity());
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(("city=" + c.getCity() + "\nsize=" + c.getSize() + "\n").getBytes("UTF-8"));
            out.close();
            c.setState(OfflineMapStatus.SUCCESS);
        } catch (Exception e) {
            c.setState(OfflineMapStatus.EXCEPTION_SDCARD);
        }
        report(c);
        current = null;
        startNext();
    }

    private void report(OfflineMapCity c) {
        for (OfflineMapProvince p : provinces) {
            if (!p.getCityList().contains(c)) continue;
            int sum = 0;
            boolean all = true;
            for (OfflineMapCity pc : p.getCityList()) {
                sum += pc.getcompleteCode();
                all &= pc.getState() == OfflineMapStatus.SUCCESS;
            }
            p.setCompleteCode(sum / p.getCityList().size());
            p.setState(all ? OfflineMapStatus.SUCCESS : c.getState());
        }
        if (listener != null) listener.onDownload(c.getState(), c.getcompleteCode(), c.getCity());
    }

    public void pause() {
        if (current == null) return;
        paused = true;
        main.removeCallbacks(tick);
        current.setState(OfflineMapStatus.PAUSE);
        report(current);
    }

    /** Resumes the paused download, or starts the next waiting one. */
    public void restart() {
        if (current != null) {
            if (paused) {
                paused = false;
                current.setState(OfflineMapStatus.LOADING);
                report(current);
                main.removeCallbacks(tick);
                main.postDelayed(tick, TICK_MS);
            }
        } else {
            paused = false;
            startNext();
        }
    }

    public void stop() {
        main.removeCallbacks(tick);
        paused = false;
        if (current != null) {
            current.setState(OfflineMapStatus.STOP);
            report(current);
            queue.addFirst(current);
            current = null;
        }
        for (OfflineMapCity c : queue) c.setState(OfflineMapStatus.WAITING);
        queue.clear();
    }

    /** Removes a city's map: the work runs after the call returns, as the SDK's own, and reports when done. */
    public void remove(final String name) {
        main.postDelayed(new Runnable() {
            public void run() {
                removeNow(name);
            }
        }, TICK_MS);
    }

    private void removeNow(String name) {
        OfflineMapCity c = getItemByCityName(name);
        if (c == null) {
            if (listener != null) listener.onRemove(false, name, "no such city");
            return;
        }
        if (c.getState() == OfflineMapStatus.CHECKUPDATES) {
            if (listener != null) listener.onRemove(false, name, "not downloaded");
            return;
        }
        if (c == current) {
            main.removeCallbacks(tick);
            current = null;
            paused = false;
        }
        queue.remove(c);
        boolean ok = !installedFile(name).exists() || installedFile(name).delete();
        c.setState(OfflineMapStatus.CHECKUPDATES);
        c.setCompleteCode(0);
        if (listener != null) listener.onRemove(ok, name, ok ? "removed" : "could not delete the map file");
        if (current == null) startNext();
    }

    public void destroy() {
        main.removeCallbacks(tick);
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }
}
