package org.telegram.messenger.translate.call;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Thin wrapper over an OkHttp WebSocket for the call-translation clients. connect() returns at
 * once; the listener is then called on OkHttp's background threads. Frames sent before the
 * handshake completes are queued and go out once it does.
 */
public final class SimpleWebSocket {

    public interface Listener {
        void onOpen();
        void onText(String text);
        void onBinary(byte[] bytes);
        void onFailure(Throwable t);
        void onClosed(int code, String reason);
    }

    /**
     * One client for all sockets, so they share its thread pool. The read timeout only covers the
     * handshake; OkHttp does not apply it to an open WebSocket.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    private final String url;
    private final Map<String, String> headers;
    private final Listener listener;
    private volatile WebSocket socket;

    public SimpleWebSocket(String url, Map<String, String> headers, Listener listener) {
        this.url = url;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Starts the handshake without waiting for it. The headers go on the upgrade request; a null
     * key or value is skipped. A URL OkHttp cannot parse is reported through onFailure.
     */
    public void connect() {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        builder.header(e.getKey(), e.getValue());
                    }
                }
            }
            request = builder.build();
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        socket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // OkHttp may open the socket before newWebSocket has returned and the field below
                // is set; storing it here lets sends made from this and later callbacks go out.
                socket = webSocket;
                listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onText(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onBinary(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the peer's close frame lets OkHttp finish the close and call onClosed.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                listener.onClosed(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                listener.onFailure(t);
            }
        });
    }

    /**
     * Returns false when the socket was never connected, is closing or has failed.
     */
    public boolean sendText(String text) {
        WebSocket ws = socket;
        return ws != null && ws.send(text);
    }

    public boolean sendBinary(byte[] data) {
        WebSocket ws = socket;
        return ws != null && ws.send(ByteString.of(data));
    }

    /**
     * Frames already queued are sent before the close frame.
     */
    public void close(int code, String reason) {
        WebSocket ws = socket;
        if (ws != null) {
            ws.close(code, reason);
        }
    }
}
