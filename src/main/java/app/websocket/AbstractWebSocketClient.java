package app.websocket;

import com.torvetor.client.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.listener.WebSocketAdapter;
import app.handshake.HandshakeBuilder;
import app.handshake.Handshakedata;
import app.handshake.ServerHandshake;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.Framedata;

public abstract class AbstractWebSocketClient extends WebSocketAdapter implements Runnable, WebSocket {

    protected URI uri = null;
    private WebSocketImpl engine = null;
    private Socket socket = null;
    private Proxy proxy = Proxy.NO_PROXY;
    private InputStream input;
    private OutputStream output;
    private Thread writeThread;
    private Draft draft;
    private Map<String, String> headers;
    private CountDownLatch openLatch = new CountDownLatch(1);
    private CountDownLatch closeLatch = new CountDownLatch(1);
    private int connectTimeout = 0;

    public AbstractWebSocketClient(URI uri, Draft draft) {
        this(uri, draft, null, 0);
    }
    /**
     * 根据URL判断端口
     */
    private int resolvePort() {
        int port = uri.getPort();
        // getPort returns -1 when the URI names no port. Only ws and wss get a default, any other
        // scheme throws, and a null scheme fails on equals.
        if (port == -1) {
            String scheme = uri.getScheme();
            if(scheme.equals("wss")){
                return 443;
            }else if(scheme.equals("ws")){
                return 80;
            }else {
                throw new RuntimeException("unkonow scheme"+scheme);
            }
        } else {
            return port;
        }
    }

    /**
     * 发送握手消息
     */
    private void sendHandshake() throws InvalidHandshakeException {
        String path;
        String part1 = uri.getPath();
        String part2 = uri.getQuery();
        // An empty path becomes "/", so a URI with only a query such as "?a=1" requests "/?a=1".
        if (part1 == null || part1.length() == 0) {
            path = "/";
        } else {
            path = part1;
        }
        if (part2 != null) {
            path += "?" + part2;
        }
        int port = resolvePort();
        // The port is left out of the Host header only when it is 80. A wss URI with no explicit
        // port therefore sends "host:443".
        String host = uri.getHost() + (port != 80 ? ":" + port : "");
        HandshakeBuilder handshakeBuilder = new HandshakeBuilder();
        handshakeBuilder.e(path);
        handshakeBuilder.g("Host", host);
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                handshakeBuilder.g(entry.getKey(), entry.getValue());
            }
        }
        engine.y(handshakeBuilder);
    }

    /**
     * 发送文本
     */
    public void sendText(String text) {
        engine.u(text);
        LogUtil.logNoop("sendmessage engine.getLocalSocketAddress(): "+engine.s()+" content"+text);
    }

    /**
     * 关联socket<br>
     * 须在创建后，连接前执行
     */
    public void setSocket(Socket socket) {
        // The socket can be set only once, and it must be set before connect.
        if (this.socket != null) {
            throw new IllegalStateException("socket has already been set");
        }
        this.socket = socket;
    }

    @Override
    public final void b(WebSocket conn, Handshakedata d) {
        openLatch.countDown();
        // The handshake data is cast to ServerHandshake. connId is the local port of the
        // connection.
        onOpen((ServerHandshake) d, conn.s().getPort());
    }

    @Override
    public InetSocketAddress f(WebSocket conn) {
        return socket != null ? (InetSocketAddress) socket.getRemoteSocketAddress() : null;
    }


    @Override
    public final void k(WebSocket conn, Exception ex) {
        // connId is 0 when there is no connection or no local address.
        onError(ex, conn != null && conn.s() != null ? conn.s().getPort() : 0);
    }

    @Override
    public final void n(WebSocket conn, String message) {
        onMessage(message, conn.s().getPort());
        LogUtil.logNoop("WebSocketClient onMessage: "+conn.s()+"  content:"+message);
    }

    @Override
    public final void p(WebSocket conn, int code, String reason, boolean remote) {
        // openLatch is also released on close, so connectBlocking returns even when the connection
        // never opens.
        openLatch.countDown();
        closeLatch.countDown();
        // Interrupting ends WriteLoop, which otherwise stays blocked in take.
        if (writeThread != null) {
            writeThread.interrupt();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            k(this, ex);
        }
        onClose(code, reason, remote, conn != null && conn.s() != null ? conn.s().getPort() : 0);
    }

    @Override
    public void run() {
        try {
            // A socket given through setSocket is reused. A closed one aborts before any connect
            // is tried.
            if (socket == null) {
                socket = new Socket(proxy);
            } else if (socket.isClosed()) {
                throw new IOException();
            }
            // A socket that is already bound is not connected again. A connectTimeout of 0 makes
            // Socket.connect wait without limit.
            if (!socket.isBound()) {
                socket.connect(new InetSocketAddress(uri.getHost(), resolvePort()), connectTimeout);
            }
            input = socket.getInputStream();
            output = socket.getOutputStream();
            sendHandshake();
        } catch (Exception e) {
            // A failure before the handshake reports the error, with connId 0 when there is no
            // local address, and ends this thread without starting the writer.
            k(engine, e);
            engine.f(-1, e.getMessage());
            return;
        }

        // The writer starts only after output has been assigned and the handshake handed to the
        // engine.
        writeThread = new Thread(new WriteLoop());
        writeThread.start();

        byte[] buff = new byte[WebSocketImpl.r];
        int readBytes = -1;
        try {
            // Reading stops at end of stream or once the engine reports closed. Only the first
            // readBytes bytes of the reused buffer are passed on.
            while (!isClosed() && (readBytes = input.read(buff)) != -1) {
                engine.j(ByteBuffer.wrap(buff, 0, readBytes));
            }
            LogUtil.logNoop("WebSocketClient after engine.decode isclosed:"+(isClosed() ? 1 : 0)+"  readbytes"+readBytes);
            engine.m();
        } catch (IOException e) {
            LogUtil.logNoop("WebSocketClient IOException");
            engine.m();
        } catch (RuntimeException e) {
            onError(e, s() != null ? s().getPort() : 0);
            engine.f(1006, e.getMessage());
        }
    }

    @Override
    public InetSocketAddress t(WebSocket conn) {
        return socket != null ? (InetSocketAddress) socket.getLocalSocketAddress() : null;
    }

    private class WriteLoop implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("WebsocketWriteThread");
            try {
                while (!Thread.interrupted()) {
                    ByteBuffer buffer = engine.c.take();
                    // Bytes 0 to limit of the backing array are written, ignoring the buffer's
                    // position and arrayOffset.
                    output.write(buffer.array(), 0, buffer.limit());
                    output.flush();
                }
            } catch (IOException e) {
                engine.m();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * This does nothing if connect was never called.
     */
    public void close() {
        if (writeThread != null) {
            engine.b(1000);
        }
    }

    /**
     * writeThread first holds the reader thread and is later replaced by the writer. Either way a
     * non-null value means connect already ran, so the object cannot be reused.
     */
    public void connect() {
        if (writeThread != null) {
            throw new IllegalStateException("WebSocketClient objects are not reuseable");
        }
        writeThread = new Thread(this);
        writeThread.start();
    }

    public boolean connectBlocking() throws InterruptedException {
        connect();
        // This waits with no timeout until the connection opens or closes.
        openLatch.await();
        return engine.a();
    }

    public AbstractWebSocketClient(URI uri, Draft draft, Map<String, String> headers, int connectTimeout) {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        if (draft == null) {
            throw new IllegalArgumentException("null as draft is permitted for `WebSocketServer` only!");
        }
        this.uri = uri;
        this.draft = draft;
        this.headers = headers;
        this.connectTimeout = connectTimeout;
        engine = new WebSocketImpl(this, draft);
    }

    public InetSocketAddress getLocalAddress() {
        return engine.p();
    }

    public boolean isClosed() {
        return engine.q();
    }

    public abstract void onOpen(ServerHandshake handshakedata, int connId);

    public abstract void onMessage(String message, int connId);

    public abstract void onClose(int code, String reason, boolean remote, int connId);

    public abstract void onError(Exception ex, int connId);

    public void onClosing(int code, String reason) {

    }

    public void onRemoteClose(int code, String reason, boolean initiatedByRemote) {

    }

    public void onFrame(Framedata f) {

    }

    public void onBinary(ByteBuffer bytes) {

    }

    public void sendBytes(byte[] data) {
        engine.x(data);
    }

    @Override
    public boolean a() {
        return engine.a();
    }

    @Override
    public void d(WebSocket conn, int code, String reason, boolean remote) {
        onRemoteClose(code, reason, remote);
    }

    @Override
    public void g(Framedata framedata) {
        engine.g(framedata);
    }

    @Override
    public final void h(WebSocket conn, ByteBuffer blob) {
        onBinary(blob);
    }

    @Override
    public final void i(WebSocket conn) {

    }

    @Override
    public void j(WebSocket conn, Framedata frame) {
        onFrame(frame);
    }

    @Override
    public void o(WebSocket conn, int code, String reason) {
        onClosing(code, reason);
    }

    @Override
    public InetSocketAddress s() {
        return engine.s();
    }

    public WebSocket getConnection() {
        return engine;
    }

}
