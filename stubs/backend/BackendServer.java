// Stand-in for the app's backend server (outside code, not available here): a plain working replacement for tests.
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;

/**
 * WebSocket server on {@code wss://127.0.0.1:<port>/svc/pipe} (loopback only). TLS (certificate below, TLS 1.2/1.3)
 * is a JSSE server socket; each connection's WebSocket protocol is Java-WebSocket 1.3.0's {@link WebSocketImpl},
 * fed by a reading thread, its queued frames written by a second thread (see serve() for why not its server).
 *
 * <h3>Transport (matches NetService.sendWebsocketEndpointMsg / startWebsocketClient)</h3>
 * <ul>
 * <li>CIDs 10011, 10081, 10191, 70011 come as a TEXT frame {@code {"PT1":b64(RSA/ECB/PKCS1(aesKey)),
 *     "PT2":b64(AES(json))}}; base64 may contain newlines (Base64.DEFAULT). PT1 sets the connection's AES key.</li>
 * <li>Every other CID comes as a BINARY frame of raw AES(json).</li>
 * <li>AES = AES/CBC/PKCS5Padding, key = IV = the 16-char key string's bytes.</li>
 * <li>Replies and pushes go out as BINARY frames of AES(json) under the connection's key (the app's
 *     onMessage(byte[]) path); before any key is known, as plain JSON text frames.</li>
 * <li>A plain JSON text frame with a CID is also accepted (for tests). WebSocket pings are answered by the
 *     library; JSON CID 1 is answered with CID 2.</li>
 * </ul>
 *
 * <h3>Data layout of 20092 (PL is a JSON array; also used by 20022 = one group, 10262 = one watch)</h3>
 * <pre>
 * PL = [ group, ... ]          only the families the logged-in user is a member of
 * group = {
 *   "GID":      String           family id
 *   "Name":     String           family name
 *   "AdminEID": String           EID of the admin user
 *   "Members":  [ member, ... ]  users of the family
 *   "Watches":  [ watch, ... ]   watches of the family
 * }
 * member = { "EID", "NickName", "CellPhone", "Custom", "XiaomiId", "HeadKey" }        all Strings, absent if unset
 * watch  = { "EID", "GID", "NickName", "SimNo", "Iccid", "QrCode", "DateOfBirth" (yyyyMMdd), "Custom",
 *            "HeadKey"  : Strings, absent if unset;
 *            "Sex"      : int (0/1);
 *            "Height", "Weight" : JSON numbers (read as ((Number) v).doubleValue()) }
 * </pre>
 * Watch settings / status values (battery_level, signal_level, ...) are NOT in 20092; they come by 60051/60021.
 *
 * <h3>Login chain</h3>
 * 10191 {token,openid,uuid,type} → 10192 PL.data = b64(AES({"result":"ok","accessKey":k})) (a new key per name);
 * 10011 {Name,Password} → 10012: name unknown → RC -103; Password == md5hex(Name + accessKey) → RC 1,
 * top-level SID, PL.EID; else RC -12. 10081 {Name,AccessKey,NickName,...} registers a new user (AccessKey must be
 * the one issued) → 10082 RC 1. 70011 with a known SID → 70012 RC 1; unknown SID → RC -14 (also for any other
 * CID that needs a session). Details in BackendState.
 *
 * <h3>Certificate (stubs/backend/backend_server.p12, PKCS12, password "backendpass", alias "backend")</h3>
 * <pre>
 * keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=localhost" \
 *   -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore backend_server.p12 -storetype PKCS12 \
 *   -storepass backendpass -keypass backendpass
 * keytool -exportcert -alias backend -keystore backend_server.p12 -storepass backendpass -rfc -file backend_cert.pem
 * keytool -importcert -noprompt -alias backend -file backend_cert.pem \
 *   -keystore src/main/assets/dxclient_t.bks -storetype BKS \
 *   -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider \
 *   -providerpath ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar \
 *   -storepass dxclienttrust
 * </pre>
 */
public class BackendServer {

    public static final String KEYSTORE_NAME = "backend_server.p12";
    public static final String KEYSTORE_PASSWORD = "backendpass";
    public static final String PATH = "/svc/pipe";

    private final BackendState state;
    private final File keystoreFile;
    private final int requestedPort;
    private final KeyPair rsa;
    private final Map<WebSocket, Conn> conns = new ConcurrentHashMap<>();
    private final Listener listener = new Listener();
    /** Every AES key seen, newest last: a binary frame on a connection without PT1 yet is tried against these. */
    private final List<String> knownKeys = new ArrayList<>();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private volatile SSLServerSocket front;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ReportServer report;

    /** Per-connection state. */
    static final class Conn {
        volatile String aesKey;
        volatile String sid;
        volatile String userEid;
    }

    public BackendServer(int port, File dataFile) throws Exception {
        this(port, dataFile, null);
    }

    /** @param keystore the PKCS12 key store; null = backend_server.p12 next to the data file, else stubs/backend/. */
    public BackendServer(int port, File dataFile, File keystore) throws Exception {
        this.requestedPort = port;
        this.state = new BackendState(dataFile);
        this.state.server = this;
        if (keystore == null) {
            keystore = new File(dataFile.getAbsoluteFile().getParentFile(), KEYSTORE_NAME);
            if (!keystore.isFile()) keystore = new File("stubs/backend/" + KEYSTORE_NAME);
        }
        this.keystoreFile = keystore;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        this.rsa = g.generateKeyPair();
    }

    /** Starts listening on 127.0.0.1 (port given to the constructor, 0 = any free port) and returns once bound. */
    public synchronized void start() throws Exception {
        if (front != null) throw new IllegalStateException("already started");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        front = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(requestedPort, 50, LOOPBACK);
        Thread t = new Thread(this::acceptLoop, "backend-tls-accept");
        t.setDaemon(true);
        t.start();
        report = new ReportServer(state);
    }

    /** The loopback port of the location report stand-in (ReportServer), where the test host routes report.example. */
    public int reportPort() {
        return report.port();
    }

    private void acceptLoop() {
        while (front != null && !front.isClosed()) {
            try {
                serve((SSLSocket) front.accept());
            } catch (IOException e) {
                if (front != null && !front.isClosed()) log("accept: " + e);
            }
        }
    }

    /**
     * One connection: a thread reads the TLS socket into the connection's WebSocketImpl, which answers through
     * onFrame; a second thread writes what it queues. (1.3.0's WebSocketServer is not used: its selector thread
     * can clear the write interest that a reply sent just after another has set, and that reply then never goes
     * out. Its DefaultSSLWebSocketServerFactory spins on JDK 17.)
     */
    private void serve(final SSLSocket tls) {
        final WebSocketImpl ws = new WebSocketImpl(listener, Collections.<Draft>singletonList(new Draft_17()));
        sockets.add(tls);
        final Thread writer = new Thread(() -> {
            try {
                java.io.OutputStream out = tls.getOutputStream();
                while (true) {
                    ByteBuffer b = ws.outQueue.take();
                    out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                closeQuietly(tls);
            }
        }, "backend-ws-write");
        writer.setDaemon(true);
        writer.start();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[16384];
            try {
                tls.startHandshake();
                InputStream in = tls.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) ws.decode(ByteBuffer.wrap(buf, 0, n));
            } catch (IOException e) {
                log("read: " + e);
            } finally {
                ws.eot();
                writer.interrupt();
                closeQuietly(tls);
                sockets.remove(tls);
            }
        }, "backend-ws-read");
        reader.setDaemon(true);
        reader.start();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The bound port (valid after start()). */
    public int getPort() {
        SSLServerSocket f = front;
        return f == null ? -1 : f.getLocalPort();
    }

    /** The server's RSA public key, Base64 (no line breaks) of its X.509 encoding: value of pref server_public_key. */
    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    public synchronized void stop() throws Exception {
        if (front != null) {
            SSLServerSocket f = front;
            front = null;
            f.close();
        }
        for (Socket s : new ArrayList<>(sockets)) closeQuietly(s);
        if (report != null) {
            report.close();
            report = null;
        }
        conns.clear();
    }

    /** The in-memory state (for tests). */
    public BackendState getState() {
        return state;
    }

    /** Sends a push (e.g. 30012 / 30032 / 50112) to every connection logged in as the given user. Returns the count. */
    public int pushToUser(String userEid, JSONObject msg) {
        int n = 0;
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet()) {
            if (userEid.equals(e.getValue().userEid) && e.getKey().isOpen()) {
                send(e.getKey(), e.getValue(), msg);
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------------

    private void onFrame(WebSocket ws, String text, byte[] binary) {
        Conn c = conns.get(ws);
        if (c == null) return;
        JSONObject req;
        try {
            req = binary != null ? decodeBinary(c, binary) : decodeText(c, text);
        } catch (Exception e) {
            log("undecodable frame: " + e);
            return;
        }
        if (req == null || !(req.get("CID") instanceof Number)) {
            log("frame without CID dropped");
            return;
        }
        JSONObject resp;
        synchronized (state) {
            resp = state.handle(c, req);
        }
        if (resp != null) send(ws, c, resp);
    }

    private JSONObject decodeText(Conn c, String text) throws Exception {
        Object o = JSONValue.parse(text);
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.containsKey("PT1")) {
                byte[] wrapped = b64(j.get("PT1").toString());
                String key = new String(unwrapKey(wrapped), StandardCharsets.ISO_8859_1);
                c.aesKey = key;
                synchronized (knownKeys) {
                    knownKeys.remove(key);
                    knownKeys.add(key);
                    if (knownKeys.size() > 64) knownKeys.remove(0);
                }
                return parseObj(aes(Cipher.DECRYPT_MODE, key, b64(j.get("PT2").toString())));
            }
            return j;   // plain JSON
        }
        // base64 of AES(json), as the app's own receive path accepts
        return decodeBinary(c, b64(text));
    }

    private JSONObject decodeBinary(Conn c, byte[] data) {
        if (c.aesKey != null) {
            try {
                return parseObj(aes(Cipher.DECRYPT_MODE, c.aesKey, data));
            } catch (Exception ignored) {
            }
        }
        List<String> keys;
        synchronized (knownKeys) {
            keys = new ArrayList<>(knownKeys);
        }
        for (int i = keys.size() - 1; i >= 0; i--) {
            try {
                JSONObject j = parseObj(aes(Cipher.DECRYPT_MODE, keys.get(i), data));
                if (j != null) {
                    c.aesKey = keys.get(i);
                    return j;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private byte[] unwrapKey(byte[] wrapped) throws Exception {
        PrivateKey pk = rsa.getPrivate();
        try {
            Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ci.init(Cipher.DECRYPT_MODE, pk);
            return ci.doFinal(wrapped);
        } catch (Exception e) {
            // client used raw RSA (Android "RSA" = NoPadding): the key is the last 16 bytes
            Cipher ci = Cipher.getInstance("RSA/ECB/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, pk);
            byte[] all = ci.doFinal(wrapped);
            byte[] k = new byte[16];
            System.arraycopy(all, all.length - 16, k, 0, 16);
            return k;
        }
    }

    void send(WebSocket ws, Conn c, JSONObject msg) {
        String json = msg.toJSONString();
        try {
            if (c.aesKey != null) ws.send(aes(Cipher.ENCRYPT_MODE, c.aesKey, json.getBytes(StandardCharsets.UTF_8)));
            else ws.send(json);
        } catch (Exception e) {
            log("send failed: " + e);
        }
    }

    static byte[] aes(int mode, String key, byte[] data) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
        Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ci.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return ci.doFinal(data);
    }

    private static JSONObject parseObj(byte[] utf8) {
        Object o = JSONValue.parse(new String(utf8, StandardCharsets.UTF_8));
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    private static byte[] b64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static void log(String s) {
        if (Boolean.getBoolean("backend.verbose")) System.err.println("[backend] " + s);
    }

    /** The connections' events: a connection to another path is closed; frames go to onFrame. */
    private final class Listener extends WebSocketAdapter {
        @Override
        public void onWebsocketOpen(WebSocket ws, Handshakedata hs) {
            String path = ((ClientHandshake) hs).getResourceDescriptor();
            if (path == null || !path.split("\\?")[0].equals(PATH)) {
                ws.close(1008, "unknown path " + path);
                return;
            }
            conns.put(ws, new Conn());
            log("open " + path);
        }

        @Override
        public void onWebsocketClose(WebSocket ws, int code, String reason, boolean remote) {
            conns.remove(ws);
            log("close " + code + " " + reason);
        }

        @Override
        public void onWebsocketMessage(WebSocket ws, String message) {
            onFrame(ws, message, null);
        }

        @Override
        public void onWebsocketMessage(WebSocket ws, ByteBuffer message) {
            byte[] b = new byte[message.remaining()];
            message.get(b);
            onFrame(ws, null, b);
        }

        @Override
        public void onWebsocketError(WebSocket ws, Exception ex) {
            log("error " + ex);
        }

        // the writing thread takes what is queued; nothing else to do
        @Override
        public void onWriteDemand(WebSocket ws) {
        }

        @Override
        public void onWebsocketClosing(WebSocket ws, int code, String reason, boolean remote) {
        }

        @Override
        public void onWebsocketCloseInitiated(WebSocket ws, int code, String reason) {
        }

        @Override
        public InetSocketAddress getLocalSocketAddress(WebSocket ws) {
            return null;
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress(WebSocket ws) {
            return null;
        }
    }
}
