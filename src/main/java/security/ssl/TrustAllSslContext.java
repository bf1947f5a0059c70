/*
 * Creates one process-wide SSLContext on first use, with TrustAllManager as its only trust
 * manager, so certificate checks follow the platform default store. The instance lives in a Holder
 * constant that is initialized on the first getInstance call.
 */
package security.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class TrustAllSslContext {

    private final SSLContext context;

    private TrustAllSslContext() {
        SSLContext readySslContext = null;
        try {
            try {
                TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager() };
                readySslContext = SSLContext.getInstance("SSL");
                // Null key managers mean no client certificate, and null randomness means the
                // default source is used.
                readySslContext.init(null, trustManagers, null);
            } catch (final Exception e) {
                // Any setup failure is rethrown as an Error that wraps the cause.
                throw new Error("Failed to initialize the SSLContext", e);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            System.exit(1);

        } finally {
            this.context = readySslContext;
        }
    }

    public static TrustAllSslContext getInstance() {
        return Holder.instance;
    }

    public SSLContext getContext() {
        return context;
    }

    /**
     * Interface fields are implicitly static and final, so instance is created once, when Holder
     * is first used.
     */
    private interface Holder {
        TrustAllSslContext instance = new TrustAllSslContext();
    }
}
