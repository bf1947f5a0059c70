package dx.client.api;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

import app.endpoint.EndpointListener;
import app.endpoint.WebSocketEndpoint;
import app.websocket.AbstractWebSocketClient;
import security.ssl.LocalTlsContext;

/**
 * Creates the WebSocket endpoints NetService talks through. An endpoint runs one
 * {@link AbstractWebSocketClient} (RFC 6455) per open; wss goes over the TLS context of
 * {@link LocalTlsContext}.
 */
public enum EndpointFactory {
    INSTANCE;

    /**
     * @param type the caller's endpoint type; every type gives the same WebSocket endpoint
     */
    public WebSocketEndpoint createEndpoint(int type) {
        return new ClientEndpoint();
    }

    private static final class ClientEndpoint implements WebSocketEndpoint {
        private volatile EndpointListener listener;
        private volatile Client client;

        @Override
        public void open(String url) throws Exception {
            URI uri = new URI(url);
            Client c = new Client(uri);
            if ("wss".equals(uri.getScheme())) {
                LocalTlsContext tls = LocalTlsContext.getInstance();
                if (tls == null || tls.getContext() == null) {
                    throw new IOException("no TLS context for " + url);
                }
                c.setSocket(tls.getContext().getSocketFactory().createSocket());
            }
            client = c;
            c.connect();
        }

        @Override
        public void close() {
            Client c = client;
            if (c != null) {
                c.close();
            }
        }

        @Override
        public void ping() {
            FramedataImpl1 frame = new FramedataImpl1(Framedata.Opcode.PING);
            frame.setFin(true);
            client.sendFrame(frame);
        }

        @Override
        public void sendText(String text) {
            client.sendText(text);
        }

        @Override
        public void sendBytes(byte[] data) {
            client.sendBytes(data);
        }

        @Override
        public void setListener(EndpointListener listener) {
            EndpointListener old = this.listener;
            this.listener = listener;
            if (old != null && old != listener) {
                old.onFinish();
            }
        }

        private final class Client extends AbstractWebSocketClient {
            Client(URI uri) {
                super(uri, new Draft_17());
            }

            @Override
            public void onOpen(ServerHandshake handshakedata, int connId) {
                EndpointListener l = listener;
                if (l != null) {
                    l.onOpen(handshakedata.getHttpStatus(), handshakedata.getHttpStatusMessage(), connId);
                }
            }

            @Override
            public void onMessage(String message, int connId) {
                EndpointListener l = listener;
                if (l != null) {
                    l.onMessage(message, connId);
                }
            }

            @Override
            public void onBinary(ByteBuffer bytes) {
                EndpointListener l = listener;
                if (l != null) {
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    l.onMessage(data);
                }
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                EndpointListener l = listener;
                if (l != null) {
                    l.onPong();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote, int connId) {
                EndpointListener l = listener;
                if (l != null) {
                    // A failed connect closes with the exception's message, which may be null.
                    l.onClose(code, reason == null ? "" : reason, connId);
                }
            }

            @Override
            public void onError(Exception ex, int connId) {
                EndpointListener l = listener;
                if (l != null) {
                    l.onError(-1, ex.getMessage(), connId);
                }
            }
        }
    }
}
