package app.endpoint;

/**
 * One WebSocket connection to the server, as NetService uses it.
 */
public interface WebSocketEndpoint {

    /** Starts connecting to url (ws:// or wss://); the outcome arrives through the listener. */
    void open(String url) throws Exception;

    void close();

    void ping();

    void sendText(String text);

    void sendBytes(byte[] data);

    void setListener(EndpointListener listener);
}
