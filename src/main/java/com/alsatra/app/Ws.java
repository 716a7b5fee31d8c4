package com.alsatra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * The server's live events: each message {"type": T, ...} reaches the listener on the main thread
 * as (T, message). A refused handshake (401) arrives as "_unauthorized"; any other drop retries
 * after 5 s until close().
 */
final class Ws {
    interface Listener { void onEvent(String type, JSONObject data); }

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::connect;
    private WebSocket socket;
    private boolean open;

    Ws(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    void connect() {
        open = true;
        String token = Store.token(ctx);
        if (socket != null || token == null) return;
        // OkHttp takes the http(s) form of the ws(s) address.
        socket = Api.http.newWebSocket(Api.request(ctx, "/ws?token=" + token).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject m = new JSONObject(text);
                    main.post(() -> { if (open) listener.onEvent(m.optString("type"), m); });
                } catch (Exception ignored) {}
            }

            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                boolean refused = r != null && r.code() == 401;
                main.post(() -> {
                    if (socket != ws) return;
                    socket = null;
                    if (!open) return;
                    if (refused) listener.onEvent("_unauthorized", new JSONObject());
                    else main.postDelayed(retry, 5000);
                });
            }
        });
    }

    void close() {
        open = false;
        main.removeCallbacks(retry);
        if (socket != null) socket.close(1000, null);
        socket = null;
    }
}
