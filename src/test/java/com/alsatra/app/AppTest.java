package com.alsatra.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alsatra.stub.Server;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test: a fresh stand-in server in-process, the app pointed at it, the phone in Kingston. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final double LAT = 18.0179, LNG = -76.7936;
    Server server;
    Host host;

    @Before public void up() throws Exception {
        server = new Server();
        server.start(0);
        Api.base = server.url();
        host = new Host();
        host.gps(LAT, LNG);
    }

    @After public void down() throws Exception {
        for (int i = host.stack.size() - 1; i >= 0; i--) if (!host.stack.get(i).get().isDestroyed()) host.stack.get(i).pause().stop().destroy();
        server.stop();
    }

    Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** The other side of a trip, or set-up, straight to the server. */
    JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
        Request.Builder b = new Request.Builder().url(server.url() + path);
        if (token != null) b.header("Authorization", "Bearer " + token);
        b.method(method, method.equals("GET") ? null : RequestBody.create(body == null ? "{}" : body.toString(), MediaType.get("application/json")));
        try (Response r = Api.http.newCall(b.build()).execute()) { return new JSONObject(r.body().string()); }
    }

    String signUp(String phone, String name, String role) throws Exception {
        String code = call(null, "POST", "/api/auth/request-otp", J.o("phone", phone)).getString("demo_code");
        return call(null, "POST", "/api/auth/verify-otp", J.o("phone", phone, "code", code, "name", name, "role", role)).getString("token");
    }

    JSONObject user(String token) { return server.users.get(server.tokens.get(token)); }

    /** A driver whose documents staff approved and whose subscription test code paid. */
    String readyDriver(boolean online) throws Exception {
        String t = signUp("8765550400", "Dan Driver", "DRIVER");
        call(t, "PUT", "/api/driver/profile", J.o("trn_number", "123456789", "plate_number", "AB 1234", "vehicle_model", "Toyota Axio 2019"));
        user(t).getJSONObject("_driver").put("status", "APPROVED");
        user(t).put("_sub_until", System.currentTimeMillis() + 7 * 86_400_000L);
        if (online) call(t, "POST", "/api/driver/online", J.o("online", true, "lat", LAT, "lng", LNG));
        return t;
    }

    JSONObject rideFor(String riderToken, String mode, Object... extra) throws Exception {
        JSONObject body = J.o("origin", J.pt(18.02, -76.79, "Half Way Tree"), "dest", J.pt(18.0, -76.75, "Downtown"), "rider_bid_fare_jmd", 1500,
                "mode", mode, "service_class", "TownComfort", "payment_method", "JMD_CASH", "origin_is_gps", false);
        for (int i = 0; i < extra.length; i += 2) body.put((String) extra[i], extra[i + 1]);
        return call(riderToken, "POST", "/api/rides", body).getJSONObject("ride");
    }

    /** Signs the phone in with this token and starts the app as the launcher does. */
    Activity open(String token, String role) {
        if (token != null) Store.login(ctx(), token, role, "");
        host.launch(new Intent(ctx(), MainActivity.class));
        return host.settle();
    }

    String screen() { return host.screen(); }

    void shows(String... texts) {
        String s = screen();
        for (String t : texts) assertTrue("expected \"" + t + "\" on\n" + s, s.contains(t));
    }

    /** Waits for work the host can't see, such as a socket event. */
    void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { host.settle(); Thread.sleep(25); }
        assertTrue(done.getAsBoolean());
    }
}
