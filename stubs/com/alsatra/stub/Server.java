/*
 * Stand-in for the AlsaTra server (not the real one): the calls and socket events of
 * shared/API.md, each reply computed from in-memory state. What can't be had is plain:
 * SMS (the code comes back as demo_code), card payments (off), staff review (never happens),
 * routing (a straight line), voice (keywords) and WhatsApp (a wa.me link to the admin).
 * Run on its own: mvn -q test-compile exec:java@server [-Dalsatra.port=8080]
 */
package com.alsatra.stub;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server extends Dispatcher {
    public static final int FLOAT_FLOOR = -1500, WAIT_FREE_MIN = 5, WAIT_PER_MIN = 40, STOP_PER_MIN = 70, CANCEL_FEE = 300;
    /** Requests are offered to drivers within this distance of the pickup. */
    static final double NEAR_KM = 15;
    /** The routing stand-in's town speed. */
    static final double KMH = 30;
    static final int[] CHIPS = { 100, 200, 300, 500 };

    /** Users by id; a driver's profile sits in the user under "_driver". Keys starting with _ are never sent. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final Map<String, JSONObject> rides = new LinkedHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, List<WebSocket>> sockets = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final MockWebServer http = new MockWebServer();
    int seq = 0;

    public static void main(String[] args) throws Exception {
        Server s = new Server();
        s.start(Integer.getInteger("alsatra.port", 8080));
        System.out.println("AlsaTra stand-in server on " + s.url());
        Thread.currentThread().join();
    }

    public void start(int port) throws Exception {
        http.setDispatcher(this);
        http.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws Exception { http.shutdown(); }

    public String url() { return "http://127.0.0.1:" + http.getPort(); }

    // ---------- wire ----------

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static Fail bad(String message) { return new Fail(400, message); }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v == null ? JSONObject.NULL : v); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static String now() { return Instant.ofEpochMilli(System.currentTimeMillis()).toString(); }

    static long ms(JSONObject o, String k) {
        return o.isNull(k) || !o.has(k) ? 0 : Instant.parse(o.optString(k)).toEpochMilli();
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @Override public synchronized MockResponse dispatch(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        String path = url.encodedPath();
        String method = req.getMethod();
        try {
            if (path.equals("/ws")) return socket(url.queryParameter("token"));
            if (!path.startsWith("/api/")) return page(path);
            String text = req.getBody().readUtf8();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.startsWith("/api/auth/")) return json(200, auth(path, body));
            String token = req.getHeader("Authorization");
            JSONObject me = token == null ? null : user(tokens.get(token.replaceFirst("^Bearer ", "")));
            if (me == null) throw new Fail(401, "Please sign in again.");
            Object out = route(method, path.substring(5).split("/"), body, me);
            return out instanceof MockResponse ? (MockResponse) out : json(200, (JSONObject) out);
        } catch (Fail f) {
            return json(f.code, o("error", f.getMessage()));
        } catch (Exception e) {
            return json(400, o("error", "Bad request: " + e.getMessage()));
        }
    }

    MockResponse page(String path) {
        String title = path.equals("/terms") ? "Terms of Use" : path.equals("/privacy") ? "Privacy Policy"
                : path.equals("/disclaimer") ? "Legal Disclaimer" : path.equals("/community") ? "Community Hub"
                : path.equals("/") ? "AlsaTra" : null;
        if (title == null) return json(404, o("error", "Not found"));
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><title>" + title + "</title><h1>" + title + "</h1><p>AlsaTra stand-in server.</p>");
    }

    Object route(String m, String[] p, JSONObject b, JSONObject me) throws Exception {
        String head = p[0], sub = p.length > 1 ? p[1] : "";
        if (head.equals("me") && p.length == 1) return meReply(me);
        if (head.equals("me") && sub.equals("verification")) return verify(me, b);
        if (head.equals("me") && sub.equals("role")) return role(me, b);
        if (head.equals("me") && sub.equals("delete")) return delete(me, b);
        if (head.equals("users") && p.length == 4 && p[3].equals("photo")) return photo(p[2]);
        if (head.equals("driver")) return driver(m, sub, p, b, me);
        if (head.equals("rides") && p.length == 1) return m.equals("POST") ? createRide(me, b) : myRides(me);
        if (head.equals("rides") && p.length == 2) return rideReply(ride(sub), me);
        if (head.equals("rides")) return rideAction(ride(sub), p, b, me);
        if (head.equals("map") && p.length == 2) return m.equals("POST") ? report(me, b) : o("reports", visibleReports());
        if (head.equals("map") && p.length == 4) return vote(p[2], b);
        if (head.equals("voice")) return parseVoice(b.optString("transcript"));
        if (head.equals("nav")) return navRoute(b.getJSONObject("origin"), b.getJSONObject("dest"));
        throw new Fail(404, "Not found");
    }

    // ---------- sockets ----------

    MockResponse socket(String token) {
        String id = token == null ? null : tokens.get(token);
        if (user(id) == null) return json(401, o("error", "Please sign in again."));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                synchronized (Server.this) { sockets.computeIfAbsent(id, k -> new ArrayList<>()).add(ws); }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); drop(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { drop(ws); }
            void drop(WebSocket ws) { synchronized (Server.this) { sockets.getOrDefault(id, new ArrayList<>()).remove(ws); } }
        });
    }

    /** Pushes {"type": type, ...payload} to every socket the user has open. */
    public synchronized void send(String userId, String type, JSONObject payload) {
        JSONObject m = copy(payload, false, true);
        put(m, "type", type);
        for (WebSocket ws : sockets.getOrDefault(userId, new ArrayList<>())) ws.send(m.toString());
    }

    // ---------- sign-in and account ----------

    /** Jamaican numbers as +1876XXXXXXX; 7 digits get the 876 area code. */
    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        if (d.length() == 7) d = "876" + d;
        if (d.length() == 10) d = "1" + d;
        if (d.length() != 11 || !d.startsWith("1")) throw bad("Enter a valid phone number");
        return "+" + d;
    }

    JSONObject byPhone(String phone) {
        for (JSONObject u : users.values()) if (phone.equals(u.optString("phone"))) return u;
        return null;
    }

    JSONObject user(String id) { return id == null ? null : users.get(id); }

    JSONObject auth(String path, JSONObject b) {
        String phone = phone(b.optString("phone"));
        if (path.equals("/api/auth/request-otp")) {
            String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            return o("phone", phone, "new_user", byPhone(phone) == null, "demo_code", code);
        }
        if (!path.equals("/api/auth/verify-otp")) throw new Fail(404, "Not found");
        String code = codes.get(phone);
        if (code == null) throw bad("Ask for a new code first");
        if (!code.equals(b.optString("code"))) throw bad("That code is not right. Check it and try again.");
        JSONObject u = byPhone(phone);
        if (u == null) {
            String name = b.optString("name").trim(), role = b.optString("role");
            if (name.length() < 2) throw bad("Enter your name");
            if (!role.equals("RIDER") && !role.equals("DRIVER")) throw bad("Choose riding or driving");
            String id = "u" + (++seq);
            u = o("id", id, "phone", phone, "name", name, "role", role, "rating", 5.0, "wallet_jmd", 0,
                    "verification", o("status", "UNVERIFIED", "note", null, "has_selfie", false, "id_type", null, "date_of_birth", null));
            users.put(id, u);
        }
        codes.remove(phone);
        return o("token", issue(u), "user", view(u));
    }

    String issue(JSONObject u) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, u.optString("id"));
        return t;
    }

    /** A copy without the private (_) keys, and without the PIN unless the viewer is the ride's rider. */
    static JSONObject view(JSONObject o) { return view(o, true); }

    static JSONObject view(JSONObject o, boolean withPin) { return copy(o, true, withPin); }

    static JSONObject copy(JSONObject o, boolean open, boolean withPin) {
        JSONObject c = new JSONObject();
        for (java.util.Iterator<String> i = o.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!(open && k.startsWith("_")) && (withPin || !k.equals("pin"))) put(c, k, o.opt(k));
        }
        return c;
    }

    JSONObject pricing() {
        return o("float_floor_jmd", FLOAT_FLOOR, "pickup_wait_free_min", WAIT_FREE_MIN, "pickup_wait_per_min_jmd", WAIT_PER_MIN,
                "stop_wait_per_min_jmd", STOP_PER_MIN, "cancel_fee_jmd", CANCEL_FEE);
    }

    JSONObject meReply(JSONObject me) {
        JSONObject r = o("user", view(me), "pricing", pricing());
        JSONObject d = me.optJSONObject("_driver");
        if (d != null) {
            JSONObject dv = view(d);
            put(dv, "subscription_required", true);
            put(dv, "subscription_active", subActive(me));
            put(r, "driver", dv);
        }
        JSONObject active = activeRide(me.optString("id"));
        if (active != null) put(r, "active_ride", view(active, isRider(active, me)));
        return r;
    }

    JSONObject verify(JSONObject me, JSONObject b) {
        String type = b.optString("id_type");
        boolean minor = type.equals("MINOR_NO_ID");
        if (!List.of("DRIVERS_LICENCE", "PASSPORT", "NATIONAL_ID", "MINOR_NO_ID").contains(type)) throw bad("Choose the type of ID");
        String name = b.optString("full_name").trim();
        if (!name.contains(" ")) throw bad("Enter your first and last name as on your ID");
        if (b.optString("date_of_birth").length() < 10) throw bad("Choose your date of birth");
        if (b.optString("selfie").isEmpty()) throw bad("Add a selfie");
        if (!minor && b.optString("id_photo").isEmpty()) throw bad("Add a photo of your ID");
        put(me, "_selfie", b.optString("selfie"));
        put(me, "_id_photo", minor ? null : b.optString("id_photo"));
        put(me, "name", name);
        // ID checks stay PENDING: nothing in this class sets VERIFIED, which verified() looks for,
        // so accounts show as unverified unless the stored status is changed from outside.
        put(me, "verification", o("status", "PENDING", "note", null, "has_selfie", true, "id_type", type,
                "date_of_birth", b.optString("date_of_birth")));
        put(me, "_id_last4", b.opt("id_number_last4"));
        return o("message", "Sent for checking. We'll let you know when your ID is checked.");
    }

    MockResponse photo(String id) {
        JSONObject u = user(id);
        String selfie = u == null ? "" : u.optString("_selfie");
        if (selfie.isEmpty() || u.isNull("_selfie")) return json(404, o("error", "No photo"));
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(Base64.getDecoder().decode(selfie)));
    }

    JSONObject role(JSONObject me, JSONObject b) {
        String role = b.optString("role");
        if (!role.equals("RIDER") && !role.equals("DRIVER")) throw bad("Choose riding or driving");
        if (activeRide(me.optString("id")) != null) throw bad("Finish your current trip first");
        put(me, "role", role);
        JSONObject d = me.optJSONObject("_driver");
        if (d != null && role.equals("RIDER")) put(d, "is_online", false);
        return o("token", issue(me), "role", role);
    }

    JSONObject delete(JSONObject me, JSONObject b) {
        if (!"DELETE".equals(b.optString("confirm"))) throw bad("Type DELETE to confirm");
        String id = me.optString("id");
        for (String k : new String[]{ "phone", "_selfie", "_id_photo", "_driver" }) me.remove(k);
        put(me, "name", "Deleted user");
        tokens.values().removeIf(id::equals);
        return o("ok", true);
    }

    JSONObject myRides(JSONObject me) {
        JSONArray out = new JSONArray();
        List<JSONObject> all = new ArrayList<>(rides.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject r = all.get(i);
            if (isRider(r, me) || me.optString("id").equals(r.optString("_driver_id"))) out.put(view(r, isRider(r, me)));
        }
        return o("rides", out);
    }

    // ---------- driver ----------

    JSONObject profile(JSONObject me) {
        JSONObject d = me.optJSONObject("_driver");
        if (d == null) throw bad("Send your driver documents first");
        return d;
    }

    boolean subActive(JSONObject u) { return u.optLong("_sub_until") > System.currentTimeMillis(); }

    Object driver(String m, String sub, String[] p, JSONObject b, JSONObject me) throws Exception {
        switch (sub) {
            case "profile": {
                if (!b.optString("trn_number").matches("\\d{9}")) throw bad("TRN must be 9 digits");
                JSONObject old = me.optJSONObject("_driver");
                JSONObject d = new JSONObject(b.toString());
                // Staff review never happens here, and nothing in this class sets a profile to
                // APPROVED, so going online needs the status changed on the stored profile from
                // outside.
                put(d, "status", "PENDING");
                put(d, "review_note", null);
                put(d, "is_online", false);
                put(d, "float_jmd", old == null ? 0 : old.optDouble("float_jmd"));
                put(me, "_driver", d);
                return o("message", "Sent. AlsaTra checks your documents before you can go online.");
            }
            case "online": {
                JSONObject d = profile(me);
                boolean on = b.optBoolean("online");
                if (on && !"APPROVED".equals(d.optString("status"))) throw bad("Your documents are not approved yet");
                if (on && !subActive(me)) throw bad("Pay your subscription to go online");
                if (on) { put(d, "_lat", b.getDouble("lat")); put(d, "_lng", b.getDouble("lng")); }
                put(d, "is_online", on);
                return o("ok", true);
            }
            case "location": {
                JSONObject d = profile(me);
                put(d, "_lat", b.getDouble("lat"));
                put(d, "_lng", b.getDouble("lng"));
                JSONObject active = activeRide(me.optString("id"));
                if (active != null) active.getJSONArray("trail").put(o("lat", b.getDouble("lat"), "lng", b.getDouble("lng")));
                return o("requests", openFor(me).size());
            }
            case "requests": {
                JSONArray list = new JSONArray();
                JSONObject d = profile(me);
                for (JSONObject r : openFor(me)) {
                    JSONObject rider = user(r.optString("_rider_id"));
                    double km = km(d.optDouble("_lat"), d.optDouble("_lng"), r.getJSONObject("origin"));
                    JSONObject item = o("ride", view(r, false), "pickup_km", round(km), "eta_min", Math.round(km / KMH * 60),
                            "rider", o("name", rider.optString("name"), "rating", rider.optDouble("rating"), "id_verified", verified(rider)));
                    JSONObject bid = bidOf(r, me.optString("id"));
                    if (bid != null) put(item, "my_bid", o("status", bid.optString("status"), "offered_fare_jmd", bid.optInt("offered_fare_jmd")));
                    list.put(item);
                }
                return o("requests", list, "chips", new JSONArray(CHIPS));
            }
            case "whatsapp":
                if (p.length > 2) return o("message", "Message the AlsaTra admin on WhatsApp for an invite.", "invite_url", null,
                        "admin_wa_link", "https://wa.me/18760000000?text=" + "AlsaTra%20driver%20group%20invite%20for%20" + me.optString("name").replace(" ", "%20"));
                return o("group_name", "AlsaTra Drivers Jamaica", "welcome_message", "Tips, road news and help from other AlsaTra drivers.", "invite_url", null);
            case "subscription":
                if (p.length == 2) return subscription(me);
                if (p[2].equals("checkout")) throw bad("Card payments are not connected yet. Pay by bank deposit.");
                String plan = b.optString("plan");
                if (!plans().has(plan)) throw bad("Choose a plan");
                if (b.optString("reference").trim().length() < 3) throw bad("Enter the deposit reference from your slip");
                JSONArray pays = me.optJSONArray("_payments");
                if (pays == null) put(me, "_payments", pays = new JSONArray());
                // The deposit stays PENDING, and nothing in this class writes _sub_until, so an
                // active subscription has to be set on the user from outside.
                pays.put(o("status", "PENDING", "method", "BANK_DEPOSIT", "reference", b.optString("reference").trim(),
                        "amount_usd", plans().getJSONObject(plan).optInt("usd_cents") / 100.0, "review_note", null, "plan", plan, "created_at", now()));
                return o("message", "Sent. AlsaTra will confirm your deposit.");
        }
        throw new Fail(404, "Not found");
    }

    static JSONObject plans() {
        return o("WEEKLY", o("label", "Weekly", "usd_cents", 999), "MONTHLY", o("label", "Monthly", "usd_cents", 2999));
    }

    JSONObject subscription(JSONObject me) throws Exception {
        JSONArray pays = me.optJSONArray("_payments"), newest = new JSONArray();
        for (int i = pays == null ? -1 : pays.length() - 1; i >= 0; i--) newest.put(pays.optJSONObject(i));
        long until = me.optLong("_sub_until");
        return o("required", true, "active", subActive(me), "until", until > 0 ? Instant.ofEpochMilli(until).toString() : null,
                "plans", plans(), "card_payments", false, "card_note", "Card payments are not connected yet. Pay by bank deposit.",
                "bank", o("bank_name", "Stand-in Bank", "branch", "Kingston", "account_name", "AlsaTra (stand-in)", "account_number", "0000000000",
                        "instructions", "Put your phone number on the deposit slip."),
                "payments", newest);
    }

    /** SEARCHING rides near an online, approved driver; red-plate rides for red plates only. */
    List<JSONObject> openFor(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject d = u.optJSONObject("_driver");
        if (d == null || !d.optBoolean("is_online") || !"APPROVED".equals(d.optString("status"))) return out;
        for (JSONObject r : rides.values()) {
            if (!"SEARCHING".equals(status(r))) continue;
            if (r.optBoolean("ppv_only") && !d.optBoolean("is_red_plate")) continue;
            if (r.optString("payment_method").equals("JMD_CASH") && d.optDouble("float_jmd") < FLOAT_FLOOR) continue;
            if (km(d.optDouble("_lat"), d.optDouble("_lng"), r.getJSONObject("origin")) <= NEAR_KM) out.add(r);
        }
        return out;
    }

    static boolean verified(JSONObject u) { return "VERIFIED".equals(u.optJSONObject("verification").optString("status")); }

    // ---------- rides ----------

    JSONObject ride(String id) {
        JSONObject r = rides.get(id);
        if (r == null) throw new Fail(404, "Ride not found");
        return r;
    }

    /** A search with no driver chosen for 15 minutes ends as NO_DRIVER. */
    String status(JSONObject r) {
        if ("SEARCHING".equals(r.optString("status")) && System.currentTimeMillis() - ms(r, "created_at") > 15 * 60_000) {
            put(r, "status", "NO_DRIVER");
        }
        return r.optString("status");
    }

    static boolean isRider(JSONObject r, JSONObject u) { return u.optString("id").equals(r.optString("_rider_id")); }

    JSONObject activeRide(String userId) {
        for (JSONObject r : rides.values()) {
            String s = status(r);
            boolean mine = userId.equals(r.optString("_rider_id")) || userId.equals(r.optString("_driver_id"));
            if (mine && (s.equals("MATCHED") || s.equals("ARRIVED") || s.equals("IN_PROGRESS"))) return r;
        }
        return null;
    }

    JSONObject bidOf(JSONObject r, String driverId) throws Exception {
        JSONArray bids = r.getJSONArray("_bids");
        for (int i = 0; i < bids.length(); i++) if (driverId.equals(bids.getJSONObject(i).optString("driver_id"))) return bids.getJSONObject(i);
        return null;
    }

    static double km(double lat, double lng, JSONObject p) throws Exception { return km(lat, lng, p.optDouble("lat"), p.optDouble("lng")); }

    /** Great-circle distance (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double round(double v) { return Math.round(v * 10) / 10.0; }

    static JSONObject place(JSONObject p, String what) throws Exception {
        if (p == null || !p.has("lat") || !p.has("lng")) throw bad("Set the " + what);
        return o("lat", p.getDouble("lat"), "lng", p.getDouble("lng"), "address", p.optString("address", ""));
    }

    JSONObject createRide(JSONObject me, JSONObject b) throws Exception {
        JSONObject origin = place(b.optJSONObject("origin"), "pickup"), dest = place(b.optJSONObject("dest"), "drop-off");
        int fare = b.optInt("rider_bid_fare_jmd");
        if (fare <= 0) throw bad("Enter the fare you offer");
        String pay = b.optString("payment_method", "JMD_CASH");
        if (!pay.equals("JMD_CASH") && !pay.equals("WALLET")) throw bad("Choose cash or wallet");
        JSONArray stops = new JSONArray();
        JSONArray in = b.optJSONArray("stops");
        double dist = 0;
        JSONObject last = origin;
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject s = place(in.getJSONObject(i), "stop");
            put(s, "wait_min", in.getJSONObject(i).optInt("wait_min"));
            stops.put(s);
            dist += km(last.getDouble("lat"), last.getDouble("lng"), s);
            last = s;
        }
        dist += km(last.getDouble("lat"), last.getDouble("lng"), dest);
        String cls = b.optString("service_class", "TownComfort");
        String id = "r" + (++seq);
        JSONObject r = o("id", id, "status", "SEARCHING", "mode", b.optString("mode", "FLEX_BID"), "origin", origin, "dest", dest,
                "origin_is_gps", b.optBoolean("origin_is_gps"), "stops", stops, "stop_index", 0, "stop_arrived_at", null,
                "stop_extra_fee_jmd", 0, "distance_km", round(dist), "service_class", cls, "ppv_only", cls.equals("TownPPV"),
                "payment_method", pay, "cash_bill_jmd", b.has("cash_bill_jmd") ? b.optInt("cash_bill_jmd") : null,
                "rider_bid_fare_jmd", fare, "agreed_fare_jmd", null, "final_fare_jmd", null, "cash_due_jmd", null,
                "prior_fee_collected_jmd", 0, "arrived_at", null, "created_at", now(), "cancel_reason", null,
                "cancel_fee_status", null, "cancel_fee_jmd", 0, "rider_share_live_loc", false, "rider_location", null,
                "pin", String.format(Locale.US, "%04d", random.nextInt(10_000)), "trail", new JSONArray(),
                "_rider_id", me.optString("id"), "_driver_id", null, "_bids", new JSONArray());
        rides.put(id, r);
        for (JSONObject u : users.values()) if (openFor(u).contains(r)) send(u.optString("id"), "ride_request", o("ride", view(r, false)));
        return o("ride", view(r));
    }

    JSONObject rideReply(JSONObject r, JSONObject me) throws Exception {
        boolean rider = isRider(r, me);
        String s = status(r);
        if (!rider && !me.optString("id").equals(r.optString("_driver_id")) && !openFor(me).contains(r)) throw new Fail(403, "Not your ride");
        JSONObject ru = user(r.optString("_rider_id")), du = user(r.optString("_driver_id"));
        JSONObject out = o("ride", view(r, rider), "rider", o("id", ru.optString("id"), "name", ru.optString("name"), "rating", ru.optDouble("rating"),
                "id_verified", verified(ru), "has_photo", ru.has("_selfie") && !ru.isNull("_selfie")));
        if (du != null) put(out, "driver", driverCard(du));
        boolean on = s.equals("MATCHED") || s.equals("ARRIVED") || s.equals("IN_PROGRESS");
        if (on) put(out, "contact_phone", (rider ? du : ru).optString("phone"));
        if (rider) {
            JSONArray bids = new JSONArray();
            JSONArray all = r.getJSONArray("_bids");
            for (int i = 0; i < all.length(); i++) {
                JSONObject bid = all.getJSONObject(i);
                if (!"PENDING".equals(bid.optString("status"))) continue;
                JSONObject dr = user(bid.optString("driver_id"));
                JSONObject dp = dr.optJSONObject("_driver");
                double km = dp == null ? 0 : km(dp.optDouble("_lat"), dp.optDouble("_lng"), r.getJSONObject("origin"));
                bids.put(o("id", bid.optString("id"), "driver", driverCard(dr), "offered_fare_jmd", bid.optInt("offered_fare_jmd"),
                        "eta_min", Math.round(km / KMH * 60)));
            }
            put(out, "bids", bids);
        }
        return out;
    }

    JSONObject driverCard(JSONObject du) {
        JSONObject d = du.optJSONObject("_driver");
        if (d == null) d = new JSONObject();
        return o("id", du.optString("id"), "name", du.optString("name"), "rating", du.optDouble("rating"), "vehicle_model", d.optString("vehicle_model"),
                "plate_number", d.optString("plate_number"), "has_photo", du.has("_selfie") && !du.isNull("_selfie"),
                "lat", d.has("_lat") ? d.optDouble("_lat") : null, "lng", d.has("_lng") ? d.optDouble("_lng") : null);
    }

    void need(JSONObject r, String... statuses) {
        String s = status(r);
        for (String ok : statuses) if (ok.equals(s)) return;
        throw bad("This ride is " + s.toLowerCase(Locale.US).replace('_', ' ') + " now");
    }

    JSONObject driverOf(JSONObject r, JSONObject me) throws Exception {
        if (!me.optString("id").equals(r.optString("_driver_id"))) throw new Fail(403, "Not your ride");
        return me.getJSONObject("_driver");
    }

    JSONObject riderOf(JSONObject r, JSONObject me) {
        if (!isRider(r, me)) throw new Fail(403, "Not your ride");
        return me;
    }

    /** Tells both sides of the ride. */
    void both(JSONObject r, String type) {
        send(r.optString("_rider_id"), type, o("ride_id", r.optString("id")));
        send(r.optString("_driver_id"), type, o("ride_id", r.optString("id")));
    }

    void match(JSONObject r, JSONObject driverUser, int fare) throws Exception {
        put(r, "status", "MATCHED");
        put(r, "_driver_id", driverUser.optString("id"));
        put(r, "agreed_fare_jmd", fare);
    }

    void moveMoney(JSONObject rider, JSONObject driverUser, double toDriver) throws Exception {
        put(rider, "wallet_jmd", rider.optDouble("wallet_jmd") - toDriver);
        JSONObject d = driverUser.getJSONObject("_driver");
        put(d, "float_jmd", d.optDouble("float_jmd") + toDriver);
        send(driverUser.optString("id"), "float_update", o("float_jmd", d.optDouble("float_jmd")));
    }

    Object rideAction(JSONObject r, String[] p, JSONObject b, JSONObject me) throws Exception {
        String action = p[2];
        String id = r.optString("id");
        JSONObject rider = user(r.optString("_rider_id"));
        long now = System.currentTimeMillis();
        switch (action) {
            case "bids": {
                if (p.length == 5) {
                    riderOf(r, me);
                    need(r, "SEARCHING");
                    JSONArray bids = r.getJSONArray("_bids");
                    JSONObject chosen = null;
                    for (int i = 0; i < bids.length(); i++) if (bids.getJSONObject(i).optString("id").equals(p[3])) chosen = bids.getJSONObject(i);
                    if (chosen == null || !"PENDING".equals(chosen.optString("status"))) throw bad("That offer is gone");
                    JSONObject du = user(chosen.optString("driver_id"));
                    if (activeRide(du.optString("id")) != null) throw bad("That driver just took another ride");
                    match(r, du, chosen.optInt("offered_fare_jmd"));
                    for (int i = 0; i < bids.length(); i++) {
                        JSONObject bid = bids.getJSONObject(i);
                        boolean won = bid == chosen;
                        put(bid, "status", won ? "ACCEPTED" : "LOST");
                        if (!won) send(bid.optString("driver_id"), "ride_taken", o("ride_id", id));
                    }
                    send(du.optString("id"), "ride_matched", o("ride", view(r, false)));
                    return o("ride", view(r));
                }
                need(r, "SEARCHING");
                if (!openFor(me).contains(r)) throw bad("This request is not open to you");
                int add = b.optInt("add");
                if (add < 0) throw bad("An offer can't be under the rider's fare");
                JSONObject bid = bidOf(r, me.optString("id"));
                if (bid == null) {
                    r.getJSONArray("_bids").put(bid = o("id", "b" + (++seq), "driver_id", me.optString("id")));
                }
                put(bid, "status", "PENDING");
                put(bid, "offered_fare_jmd", r.optInt("rider_bid_fare_jmd") + add);
                send(rider.optString("id"), "bid", o("ride_id", id, "offered_fare_jmd", bid.optInt("offered_fare_jmd")));
                return o("ok", true);
            }
            case "accept": {
                need(r, "SEARCHING");
                if ("FLEX_BID".equals(r.optString("mode"))) throw bad("The rider chooses from offers on this ride");
                if (!openFor(me).contains(r)) throw bad("This request is not open to you");
                if (activeRide(me.optString("id")) != null) throw bad("Finish your current trip first");
                match(r, me, r.optInt("rider_bid_fare_jmd"));
                send(rider.optString("id"), "ride_matched", o("ride", view(r)));
                for (JSONObject u : users.values()) {
                    JSONObject d = u.optJSONObject("_driver");
                    if (u != me && d != null && d.optBoolean("is_online")) send(u.optString("id"), "ride_taken", o("ride_id", id));
                }
                return o("ride", view(r, false));
            }
            case "arrived":
                driverOf(r, me);
                need(r, "MATCHED");
                put(r, "status", "ARRIVED");
                put(r, "arrived_at", now());
                both(r, "ride_arrived");
                return o("ride", view(r, false));
            case "start":
                driverOf(r, me);
                need(r, "ARRIVED");
                if (!r.optString("pin").equals(b.optString("pin"))) throw bad("Wrong PIN. Ask the rider again.");
                put(r, "status", "IN_PROGRESS");
                put(r, "_started_at", now);
                both(r, "ride_started");
                return o("ride", view(r, false));
            case "stop-arrived":
                driverOf(r, me);
                need(r, "IN_PROGRESS");
                if (r.optInt("stop_index") >= r.getJSONArray("stops").length()) throw bad("No stops left");
                put(r, "stop_arrived_at", now());
                both(r, "stop_arrived");
                return o("ride", view(r, false));
            case "stop-depart": {
                driverOf(r, me);
                need(r, "IN_PROGRESS");
                if (r.isNull("stop_arrived_at")) throw bad("You are not at a stop");
                JSONObject stop = r.getJSONArray("stops").getJSONObject(r.optInt("stop_index"));
                long waited = (now - ms(r, "stop_arrived_at")) / 60_000;
                int extra = (int) Math.max(0, waited - stop.optInt("wait_min")) * STOP_PER_MIN;
                put(r, "stop_extra_fee_jmd", r.optInt("stop_extra_fee_jmd") + extra);
                put(r, "stop_index", r.optInt("stop_index") + 1);
                put(r, "stop_arrived_at", null);
                both(r, "stop_departed");
                return o("extra_jmd", extra);
            }
            case "complete": {
                driverOf(r, me);
                need(r, "IN_PROGRESS");
                long waited = (r.optLong("_started_at") - ms(r, "arrived_at")) / 60_000;
                int fare = r.optInt("agreed_fare_jmd") + (int) Math.max(0, waited - WAIT_FREE_MIN) * WAIT_PER_MIN + r.optInt("stop_extra_fee_jmd");
                put(r, "status", "COMPLETED");
                put(r, "final_fare_jmd", fare);
                if ("WALLET".equals(r.optString("payment_method"))) {
                    put(r, "cash_due_jmd", 0);
                    moveMoney(rider, me, fare);
                } else {
                    int owed = (int) Math.max(0, -rider.optDouble("wallet_jmd"));
                    put(r, "prior_fee_collected_jmd", owed);
                    put(r, "cash_due_jmd", fare + owed);
                    if (owed > 0) moveMoney(rider, me, -owed);
                }
                both(r, "ride_completed");
                return o("ride", view(r, false));
            }
            case "cancel": {
                boolean byRider = isRider(r, me);
                if (!byRider) driverOf(r, me);
                need(r, "SEARCHING", "MATCHED", "ARRIVED");
                String s = status(r);
                boolean fee = byRider ? !s.equals("SEARCHING") : s.equals("ARRIVED");
                put(r, "status", "CANCELLED");
                put(r, "cancel_reason", b.optString("reason", ""));
                if (fee) {
                    put(r, "cancel_fee_status", "CHARGED");
                    put(r, "cancel_fee_jmd", CANCEL_FEE);
                    moveMoney(rider, user(r.optString("_driver_id")), CANCEL_FEE);
                }
                String other = byRider ? r.optString("_driver_id") : r.optString("_rider_id");
                if (!other.isEmpty() && !"null".equals(other)) send(other, "ride_cancelled", o("ride_id", id));
                return o("ride", view(r, byRider));
            }
            case "waive-fee":
                driverOf(r, me);
                if (!"CHARGED".equals(r.optString("cancel_fee_status"))) throw bad("There is no fee to remove");
                put(r, "cancel_fee_status", "WAIVED");
                moveMoney(rider, me, -r.optInt("cancel_fee_jmd"));
                return o("ok", true);
            case "change": {
                driverOf(r, me);
                need(r, "COMPLETED");
                int amount = b.optInt("amount_jmd");
                if (amount <= 0 || amount > r.optInt("cash_bill_jmd")) throw bad("Enter the change to send");
                moveMoney(rider, me, -amount);
                return o("ok", true);
            }
            case "sos":
                if (!isRider(r, me)) driverOf(r, me);
                JSONArray sos = r.optJSONArray("_sos");
                if (sos == null) put(r, "_sos", sos = new JSONArray());
                sos.put(o("user_id", me.optString("id"), "lat", b.opt("lat"), "lng", b.opt("lng"), "at", now()));
                return o("message", "The AlsaTra safety desk has your trip and location.");
            case "share-location":
                riderOf(r, me);
                need(r, "MATCHED", "ARRIVED", "IN_PROGRESS");
                put(r, "rider_share_live_loc", b.optBoolean("enabled"));
                if (!b.optBoolean("enabled")) put(r, "rider_location", null);
                send(r.optString("_driver_id"), "rider_location_toggle", o("ride_id", id, "enabled", b.optBoolean("enabled")));
                return o("ok", true);
            case "rider-location":
                riderOf(r, me);
                if (!r.optBoolean("rider_share_live_loc")) throw bad("Location sharing is off");
                put(r, "rider_location", o("lat", b.getDouble("lat"), "lng", b.getDouble("lng")));
                send(r.optString("_driver_id"), "rider_location", o("ride_id", id, "lat", b.getDouble("lat"), "lng", b.getDouble("lng")));
                return o("ok", true);
        }
        throw new Fail(404, "Not found");
    }

    // ---------- map, voice, navigation ----------

    static final String[][] CATEGORIES = { { "traffic", "TRAFFIC" }, { "police", "POLICE" }, { "pothole", "POTHOLE" },
            { "accident", "ACCIDENT" }, { "flood", "FLOODING" }, { "closed", "ROAD_CLOSED" }, { "hazard", "HAZARD" },
            { "fuel", "GAS_PRICE" }, { "gas", "GAS_PRICE" } };

    /** Reports still standing: more people confirm them than say they're gone. */
    JSONArray visibleReports() {
        JSONArray out = new JSONArray();
        for (JSONObject r : reports) if (r.optInt("confirmations") > r.optInt("dismissals")) out.put(r);
        return out;
    }

    JSONObject report(JSONObject me, JSONObject b) throws Exception {
        String cat = b.optString("category");
        boolean known = false;
        for (String[] c : CATEGORIES) known |= c[1].equals(cat);
        if (!known) throw bad("Choose what you saw");
        JSONObject r = o("id", "m" + (++seq), "category", cat, "severity", b.optInt("severity", 2), "title", b.optString("title"),
                "note", b.optString("note"), "reporter_name", me.optString("name"), "confirmations", 1, "dismissals", 0,
                "lat", b.getDouble("lat"), "lng", b.getDouble("lng"), "created_at", now());
        reports.add(r);
        return o("report", r);
    }

    JSONObject vote(String id, JSONObject b) {
        for (JSONObject r : reports) {
            if (!r.optString("id").equals(id)) continue;
            String k = "CONFIRM".equals(b.optString("vote")) ? "confirmations" : "GONE".equals(b.optString("vote")) ? "dismissals" : null;
            if (k == null) throw bad("Vote CONFIRM or GONE");
            put(r, k, r.optInt(k) + 1);
            return o("ok", true);
        }
        throw new Fail(404, "Report not found");
    }

    static JSONObject parseVoice(String transcript) {
        String t = transcript.toLowerCase(Locale.US);
        if (t.contains("waze")) return o("intent", "OPEN_NAV", "category", null, "app", "WAZE", "spoken_reply", "Opening Waze");
        if (t.contains("google maps") || t.contains("navigate"))
            return o("intent", "OPEN_NAV", "category", null, "app", "GOOGLE", "spoken_reply", "Opening Google Maps");
        for (String[] c : CATEGORIES) {
            if (t.contains(c[0])) return o("intent", "ROAD_REPORT", "category", c[1], "app", null, "spoken_reply", "Reported " + c[0] + ". Thanks!");
        }
        return o("intent", "UNKNOWN", "category", null, "app", null, "spoken_reply", "Sorry, I didn't catch that.");
    }

    /** A straight line from origin to dest, with the reports within 300 m of it. */
    JSONObject navRoute(JSONObject from, JSONObject to) throws Exception {
        double aLat = from.getDouble("lat"), aLng = from.getDouble("lng"), bLat = to.getDouble("lat"), bLng = to.getDouble("lng");
        double dist = km(aLat, aLng, bLat, bLng);
        JSONArray line = new JSONArray(), hazards = new JSONArray();
        // With routing as a straight line, the geometry holds only the two end points and the
        // steps hold only depart and arrive.
        line.put(new JSONArray(List.of(aLat, aLng))).put(new JSONArray(List.of(bLat, bLng)));
        JSONArray standing = visibleReports();
        for (int i = 0; i < standing.length(); i++) {
            JSONObject r = standing.getJSONObject(i);
            // Nearest point of the segment, on a flat projection that is close enough across a town.
            double cos = Math.cos(Math.toRadians(aLat)), dx = (bLng - aLng) * cos, dy = bLat - aLat;
            double px = (r.getDouble("lng") - aLng) * cos, py = r.getDouble("lat") - aLat;
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
            if (km(r.getDouble("lat"), r.getDouble("lng"), aLat + t * dy, aLng + t * (bLng - aLng)) <= 0.3) hazards.put(r);
        }
        JSONArray steps = new JSONArray()
                .put(o("maneuver", "depart", "instruction", "Head toward " + to.optString("address", "your destination")))
                .put(o("maneuver", "arrive", "instruction", "Arrive at " + to.optString("address", "your destination")));
        return o("geometry", line, "distance_km", round(dist), "duration_min", Math.max(1, Math.round(dist / KMH * 60)),
                "steps", steps, "source", "stand-in", "hazards_along_route", hazards);
    }
}
