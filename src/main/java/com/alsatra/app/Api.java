package com.alsatra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * JSON calls to the AlsaTra server. Replies come back on the main thread as (res, err): err is
 * the server's message for any status of 400 or more, and res is never null.
 */
final class Api {
    /** The server's address; the system property alsatra.api points it elsewhere. */
    static String base = System.getProperty("alsatra.api", "https://ridehail.example");

    interface Cb { void done(JSONObject res, String err); }

    static final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile JSONObject pricing = new JSONObject();

    private Api() {}

    /** The latest pricing any reply carried; empty before the first. */
    static JSONObject pricing() { return pricing; }

    static boolean unauthorized(JSONObject res) { return res != null && res.optInt("_status") == 401; }

    static void get(Context c, String path, Cb cb) { call(c, "GET", path, null, cb); }
    static void post(Context c, String path, JSONObject body, Cb cb) { call(c, "POST", path, body == null ? new JSONObject() : body, cb); }
    static void put(Context c, String path, JSONObject body, Cb cb) { call(c, "PUT", path, body == null ? new JSONObject() : body, cb); }

    static Request.Builder request(Context c, String path) {
        Request.Builder b = new Request.Builder().url(base + path);
        String token = Store.token(c);
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b;
    }

    private static void call(Context c, String method, String path, JSONObject body, Cb cb) {
        Request req = request(c, path)
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON)).build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.done(new JSONObject(), "Can't reach AlsaTra. Check your connection and try again."));
            }

            @Override public void onResponse(Call call, Response r) {
                JSONObject res;
                try (Response done = r) {
                    String text = done.body().string();
                    res = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception e) {
                    res = new JSONObject();
                }
                String err = null;
                if (r.code() >= 400) {
                    err = res.optString("error", "Something went wrong (" + r.code() + ")");
                    try { res.put("_status", r.code()); } catch (Exception ignored) {}
                } else if (J.has(res, "pricing")) {
                    pricing = res.optJSONObject("pricing");
                }
                final JSONObject out = res;
                final String msg = err;
                main.post(() -> cb.done(out, msg));
            }
        });
    }
}
