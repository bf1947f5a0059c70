/*
 * Runs a WebSocket client over a plain socket. connect starts a thread that opens the socket,
 * sends a handshake built from the URI and headers, then feeds received bytes to the engine, while
 * a second thread drains the engine's out-queue to the socket. The engine calls back into the
 * onWebsocket* methods, which forward to the abstract onOpen, onMessage, onClose and onError
 * hooks, tagged with the local port as a connection id. Both latches are released on close as well
 * as on open, so connectBlocking returns even when connecting fails; an instance can connect once.
 */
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

import org.java_websocket.WebSocketAdapter;
import org.java_websocket.handshake.HandshakeImpl1Client;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;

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
    /**
     * Holds the connect thread after connect, then is replaced by the write-loop thread once run
     * gets past setup; connect and close both test it for null.
     */
    private Thread writeThread;
    private Draft draft;
    private Map<String, String> headers;
    /**
     * Counted down on both open and close, so a caller waiting in connectBlocking is released
     * either way.
     */
    private CountDownLatch openLatch = new CountDownLatch(1);
    private CountDownLatch closeLatch = new CountDownLatch(1);
    /**
     * Passed to Socket.connect in milliseconds; zero means no time limit.
     */
    private int connectTimeout = 0;

    public AbstractWebSocketClient(URI uri, Draft draft) {
        this(uri, draft, null, 0);
    }
    /**
     * 根据URL判断端口
     */
    private int resolvePort() {
        int port = uri.getPort();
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
        // An empty path becomes "/", and any query is appended, e.g. path /chat with query id=7
        // gives /chat?id=7.
        if (part1 == null || part1.length() == 0) {
            path = "/";
        } else {
            path = part1;
        }
        if (part2 != null) {
            path += "?" + part2;
        }
        int port = resolvePort();
        // Only port 80 is left out of the Host value, so a wss URI on the default port sends
        // host:443.
        String host = uri.getHost() + (port != 80 ? ":" + port : "");
        HandshakeImpl1Client handshakeBuilder = new HandshakeImpl1Client();
        handshakeBuilder.setResourceDescriptor(path);
        handshakeBuilder.put("Host", host);
        // Headers given to the constructor are added after Host; null means none.
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                handshakeBuilder.put(entry.getKey(), entry.getValue());
            }
        }
        // The handshake goes onto the engine's out-queue and is written once the write loop starts
        // after this returns.
        engine.startHandshake(handshakeBuilder);
    }

    /**
     * 发送文本
     */
    public void sendText(String text) {
        engine.send(text);
        LogUtil.logNoop("sendmessage engine.getLocalSocketAddress(): "+engine.getLocalSocketAddress()+" content"+text);
    }

    /**
     * 关联socket<br>
     * 须在创建后，连接前执行
     */
    public void setSocket(Socket socket) {
        // Throws on a second call; run connects a socket given here only if it is not yet bound,
        // and fails if it is already closed.
        if (this.socket != null) {
            throw new IllegalStateException("socket has already been set");
        }
        this.socket = socket;
    }

    @Override
    public final void onWebsocketOpen(WebSocket conn, Handshakedata d) {
        // Releases connectBlocking before the subclass hook runs; the connection's local port
        // serves as its id.
        openLatch.countDown();
        onOpen((ServerHandshake) d, conn.getLocalSocketAddress().getPort());
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
        return socket != null ? (InetSocketAddress) socket.getRemoteSocketAddress() : null;
    }


    @Override
    public final void onWebsocketError(WebSocket conn, Exception ex) {
        // Falls back to id 0 when there is no connection or local address, as with failures before
        // the socket is bound.
        onError(ex, conn != null && conn.getLocalSocketAddress() != null ? conn.getLocalSocketAddress().getPort() : 0);
    }

    @Override
    public final void onWebsocketMessage(WebSocket conn, String message) {
        onMessage(message, conn.getLocalSocketAddress().getPort());
        LogUtil.logNoop("WebSocketClient onMessage: "+conn.getLocalSocketAddress()+"  content:"+message);
    }

    @Override
    public final void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        // Counting openLatch down here too frees a connectBlocking caller whose connection closed
        // without opening; interrupting the write thread ends its blocking take, and closing the
        // socket ends the read loop.
        openLatch.countDown();
        closeLatch.countDown();
        if (writeThread != null) {
            writeThread.interrupt();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            // A failure to close the socket is reported as an error, and onClose still runs after
            // it.
            onWebsocketError(this, ex);
        }
        onClose(code, reason, remote, conn != null && conn.getLocalSocketAddress() != null ? conn.getLocalSocketAddress().getPort() : 0);
    }

    @Override
    public void run() {
        try {
            // Without a preset socket one is made through the proxy; a preset socket that is
            // already closed fails at once.
            if (socket == null) {
                socket = new Socket(proxy);
            } else if (socket.isClosed()) {
                throw new IOException();
            }
            // A preset socket that is already bound is taken as connected and skips connect.
            if (!socket.isBound()) {
                socket.connect(new InetSocketAddress(uri.getHost(), resolvePort()), connectTimeout);
            }
            input = socket.getInputStream();
            output = socket.getOutputStream();
            sendHandshake();
        } catch (Exception e) {
            onWebsocketError(engine, e);
            engine.closeConnection(-1, e.getMessage());
            return;
        }

        // The write loop starts only after setup succeeds; writeThread now points to it, so
        // onWebsocketClose interrupts the writer, not this reading thread.
        writeThread = new Thread(new WriteLoop());
        writeThread.start();

        // Reads up to RCVBUF bytes at a time and hands each chunk to the engine, which parses
        // frames and fires the callbacks on this thread; a read of -1 or a closed engine ends the
        // loop, and eot signals end of stream.
        byte[] buff = new byte[WebSocketImpl.RCVBUF];
        int readBytes = -1;
        try {
            while (!isClosed() && (readBytes = input.read(buff)) != -1) {
                engine.decode(ByteBuffer.wrap(buff, 0, readBytes));
            }
            LogUtil.logNoop("WebSocketClient after engine.decode isclosed:"+(isClosed() ? 1 : 0)+"  readbytes"+readBytes);
            engine.eot();
        } catch (IOException e) {
            LogUtil.logNoop("WebSocketClient IOException");
            engine.eot();
        } catch (RuntimeException e) {
            onError(e, getLocalSocketAddress() != null ? getLocalSocketAddress().getPort() : 0);
            engine.closeConnection(1006, e.getMessage());
        }
    }

    @Override
    public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
        return socket != null ? (InetSocketAddress) socket.getLocalSocketAddress() : null;
    }

    private class WriteLoop implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("WebsocketWriteThread");
            try {
                // Runs until interrupted, which onWebsocketClose does; the InterruptedException
                // from a blocked take ends the loop without an error.
                while (!Thread.interrupted()) {
                    // take blocks until the engine queues data, and only the bytes up to the
                    // buffer's limit are written.
                    ByteBuffer buffer = engine.outQueue.take();
                    output.write(buffer.array(), 0, buffer.limit());
                    output.flush();
                }
            } catch (IOException e) {
                // A write failure signals end of stream to the engine.
                engine.eot();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Does nothing until connect has been called; otherwise starts a normal close with code 1000.
     */
    public void close() {
        if (writeThread != null) {
            engine.close(1000);
        }
    }

    public void connect() {
        // A set writeThread marks the instance as used, so a client can connect only once.
        if (writeThread != null) {
            throw new IllegalStateException("WebSocketClient objects are not reuseable");
        }
        writeThread = new Thread(this);
        writeThread.start();
    }

    public boolean connectBlocking() throws InterruptedException {
        connect();
        // Waits until open or close counts the latch down, then reports whether the connection
        // actually opened.
        openLatch.await();
        return engine.isOpen();
    }

    /**
     * Rejects a null URI or draft; headers may be null, and the engine is created here with this
     * instance as its listener.
     */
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
        return engine.getLocalSocketAddress();
    }

    public boolean isClosed() {
        return engine.isClosed();
    }

    /**
     * Hooks a subclass must supply; connId is the local port, or 0 when it is unknown.
     */
    public abstract void onOpen(ServerHandshake handshakedata, int connId);

    public abstract void onMessage(String message, int connId);

    public abstract void onClose(int code, String reason, boolean remote, int connId);

    public abstract void onError(Exception ex, int connId);

    /**
     * Optional hooks, empty by default, fed by the matching onWebsocket* callbacks.
     */
    public void onClosing(int code, String reason) {

    }

    public void onRemoteClose(int code, String reason, boolean initiatedByRemote) {

    }

    public void onFrame(Framedata f) {

    }

    public void onBinary(ByteBuffer bytes) {

    }

    public void sendBytes(byte[] data) {
        engine.send(data);
    }

    @Override
    public boolean isOpen() {
        return engine.isOpen();
    }

    @Override
    public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
        onRemoteClose(code, reason, remote);
    }

    @Override
    public void sendFrame(Framedata framedata) {
        engine.sendFrame(framedata);
    }

    @Override
    public final void onWebsocketMessage(WebSocket conn, ByteBuffer blob) {
        onBinary(blob);
    }

    /**
     * Left empty since the write loop drains the out-queue on its own.
     */
    @Override
    public final void onWriteDemand(WebSocket conn) {

    }

    @Override
    public void onWebsocketMessageFragment(WebSocket conn, Framedata frame) {
        onFrame(frame);
    }

    @Override
    public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
        onClosing(code, reason);
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return engine.getLocalSocketAddress();
    }

    public WebSocket getConnection() {
        return engine;
    }

    // The remaining WebSocket methods hand on to the engine.

    @Override
    public void close(int code) {
        engine.close(code);
    }

    @Override
    public void close(int code, String message) {
        engine.close(code, message);
    }

    @Override
    public void closeConnection(int code, String message) {
        engine.closeConnection(code, message);
    }

    @Override
    public void send(String text) {
        engine.send(text);
    }

    @Override
    public void send(ByteBuffer bytes) {
        engine.send(bytes);
    }

    @Override
    public void send(byte[] bytes) {
        engine.send(bytes);
    }

    @Override
    public boolean hasBufferedData() {
        return engine.hasBufferedData();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return engine.getRemoteSocketAddress();
    }

    @Override
    public boolean isConnecting() {
        return engine.isConnecting();
    }

    @Override
    public boolean isClosing() {
        return engine.isClosing();
    }

    @Override
    public boolean isFlushAndClose() {
        return engine.isFlushAndClose();
    }

    /**
     * Returns the draft given to the constructor.
     */
    @Override
    public Draft getDraft() {
        return draft;
    }

    @Override
    public READYSTATE getReadyState() {
        return engine.getReadyState();
    }

}
