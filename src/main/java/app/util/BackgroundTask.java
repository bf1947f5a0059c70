package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-shaped work on a shared thread pool, so a long task (the 100 s record wait) doesn't
 * hold up the others. onPreExecute, progress and onPostExecute run on the main thread; a stopped or
 * cancelled task delivers no result.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // A raw call passes an Object[]; doInBackground gets the array type it declares.
        Class<?> type = Object[].class;
        for (java.lang.reflect.Method m : getClass().getDeclaredMethods()) {
            if (m.getName().equals("doInBackground") && !m.isBridge()) {
                type = m.getParameterTypes()[0];
            }
        }
        final Params[] args = (Params[]) java.util.Arrays.copyOf(params, params.length, (Class<? extends Object[]>) type);
        onPreExecute();
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(args);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    public boolean cancel(boolean mayInterrupt) {
        stopped = true;
        return true;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setCancelled(boolean cancelled) {
        setStopped(cancelled);
    }
}
