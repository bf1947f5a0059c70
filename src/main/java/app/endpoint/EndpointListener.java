package app.endpoint;

/**
 * Callbacks of a {@link WebSocketEndpoint}. port is the local port of the connection the callback
 * belongs to, so a listener can drop callbacks of an older connection.
 * An open failure arrives as onError(-1, message, port) followed by onClose(-1, reason, port);
 * reason is never null.
 */
public abstract class EndpointListener {

    public abstract void onOpen(int code, String reason, int port);

    public abstract void onClose(int code, String reason, int port);

    public abstract void onError(int code, String reason, int port);

    public abstract void onMessage(String text, int port);

    /** A binary frame. */
    public void onMessage(byte[] data) {
    }

    /** A pong frame answering {@link WebSocketEndpoint#ping()}. */
    public void onPong() {
    }

    /** The endpoint is done with this listener. */
    public void onFinish() {
    }
}
