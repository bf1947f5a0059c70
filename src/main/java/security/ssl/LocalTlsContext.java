/*
 * Builds one TLS SSLContext whose trust comes from a BKS keystore shipped as an app asset, opened
 * with the password that KeystorePassword assembles. init must run with the app's Resources before
 * getInstance, which returns null until then. Later init calls keep the first instance, and
 * callers get the configured context through getContext.
 */
package security.ssl;

import android.content.res.Resources;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalTlsContext {

    private final SSLContext context;

    /**
     * Read only while the constructor runs, so changing it after init has no effect.
     */
    public static volatile String keystoreAsset = "dxclient_t.bks";
    private static LocalTlsContext instance;

    private LocalTlsContext(final Resources res) {
        SSLContext readySslContext = null;

        try {
            try {
                readySslContext = SSLContext.getInstance("TLS");

                final KeyStore keyStore = KeyStore.getInstance("BKS");
                InputStream in = res.getAssets().open(keystoreAsset);

                try {
                    keyStore.load(in, KeystorePassword .getPasswordChars());
                } finally {
                    // The stream is closed even when load fails.
                    in.close();
                }
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(keyStore);

                // Null key managers mean no client certificate is offered, and null randomness
                // means the default source is used.
                readySslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            } catch (Exception e) {
                // Any failure in these steps is rethrown as an Error that wraps the cause.
                throw new Error("Failed to initialize the SSLContext", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            this.context = readySslContext;
        }
    }

    /**
     * Only the first call creates the context; later Resources arguments are ignored.
     */
    public static void init(Resources res) {
        if (instance == null) {
            LocalTlsContext.instance = new LocalTlsContext(res);
        }
    }

    public static LocalTlsContext getInstance() {
        return instance;
    }

    public SSLContext getContext() {
        return context;
    }

}
