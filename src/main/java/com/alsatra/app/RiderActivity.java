package com.alsatra.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** The rider's home: pick the places and name a fare, choose a driver's offer, follow the trip. */
public class RiderActivity extends Activity {

    LinearLayout sheet;
    MapBox map;
    Ws ws;
    final Handler ui = new Handler(Looper.getMainLooper());

    String view = "";
    final Runnable poll = new Runnable() { public void run() {
        if ("ride".equals(view)) fetchRide();
        ui.postDelayed(this, 6000);
    }};

    final String[] CLASSES = { "TownSaver", "TownComfort", "TownPPV", "TownXL" };
    final String[] PAYMENTS = { "JMD_CASH", "WALLET" };

    // The request being built.
    JSONObject pickup, drop;
    boolean originIsGps = false;
    boolean pickingPickup = false;
    String fClass = "TownComfort";
    String fPay = "JMD_CASH";
    TextView pickupTv, dropTv;

    // The ride on screen.
    String rideId;
    JSONObject ride, driver;
    JSONArray bids;
    String contactPhone;
    String lastSig = "";
    boolean sharing = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        LinearLayout main = Ui.col(this);
        map = new MapBox(this);
        main.addView(map.view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        MaxScroll scroll = new MaxScroll(this, 0.62f);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(Color.WHITE);
        float r = Ui.dp(this, 22);
        sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        scroll.setBackground(sheetBg);
        sheet = Ui.col(this);
        int pad = Ui.dp(this, 18);
        sheet.setPadding(pad, Ui.dp(this, 14), pad, pad);
        scroll.addView(sheet);
        main.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(main);

        TextView menu = Ui.text(this, "≡", 22, 0xFF0B3D2E, true);
        menu.setGravity(Gravity.CENTER);
        menu.setBackground(Ui.round(this, Color.WHITE, 999, 0xFFDFE5E2));
        menu.setElevation(Ui.dp(this, 4));
        menu.setTag("menu");
        menu.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.START | Gravity.TOP);
        ml.setMargins(Ui.dp(this, 14), Ui.dp(this, 22), 0, 0);
        root.addView(menu, ml);

        TextView themeBtn = Ui.text(this, "🗺️", 18, 0xFF0B3D2E, true);
        themeBtn.setGravity(Gravity.CENTER);
        themeBtn.setBackground(Ui.round(this, Color.WHITE, 999, 0xFFDFE5E2));
        themeBtn.setElevation(Ui.dp(this, 4));
        themeBtn.setOnClickListener(v -> themeBtn.setText(map.cycleStyle()));
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46), Gravity.END | Gravity.TOP);
        tl.setMargins(0, Ui.dp(this, 22), Ui.dp(this, 14), 0);
        root.addView(themeBtn, tl);

        TextView reportBtn = Ui.text(this, "⚠️", 18, 0xFF0B3D2E, true);
        reportBtn.setGravity(Gravity.CENTER);
        reportBtn.setBackground(Ui.round(this, 0xFFF2B705, 999, 0xFF0B3D2E));
        reportBtn.setElevation(Ui.dp(this, 4));
        reportBtn.setTag("report");
        reportBtn.setOnClickListener(v -> RoadHud.openReportDialog(this, map));
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46), Gravity.END | Gravity.TOP);
        rl.setMargins(0, Ui.dp(this, 76), Ui.dp(this, 14), 0);
        root.addView(reportBtn, rl);

        root.setBackgroundColor(0xFF0B3D2E);
        setContentView(root);
        Ui.fitSystemBars(root);

        // A tap on the map sets the pickup or the drop-off, whichever chip is chosen.
        map.onTap((lat, lng) -> {
            if (!"request".equals(view)) return;
            JSONObject p = J.pt(lat, lng, String.format(Locale.US, "%.5f, %.5f", lat, lng));
            if (pickingPickup) { pickup = p; originIsGps = false; pickingPickup = false; }
            else drop = p;
            showPlaces();
        });

        ws = new Ws(this, this::onEvent);
        RoadHud.refreshAlerts(this, map);
        if (!Loc.granted(this)) Loc.explainThenAsk(this, false);
        load();
    }

    void logout() { AccountActivity.signOut(this); }

    boolean gone() { return isFinishing() || isDestroyed(); }

    void load() {
        Api.get(this, "/api/me", (r, err) -> {
            if (err != null) {
                if (Api.unauthorized(r)) { logout(); return; }
                Ui.toast(this, err);
                return;
            }
            JSONObject active = r.optJSONObject("active_ride");
            if (active != null) openRide(active.optString("id"));
            else requestForm();
        });
    }

    void setView(String v) { view = v; ui.removeCallbacks(poll); ui.postDelayed(poll, 4000); }

    TextView header(String t) { TextView h = Ui.title(this, t); h.setTag("status"); return h; }

    // ---------- request ----------

    void requestForm() {
        setView("request");
        rideId = null; ride = null; driver = null; bids = null; lastSig = "";
        stopSharing();
        map.unpin("car"); map.trail(null);
        sheet.removeAllViews();
        sheet.addView(header("Where to?"));
        sheet.addView(Ui.muted(this, "Tap the map to set your drop-off, name your fare and pick a driver."));

        LinearLayout which = Ui.row(this);
        TextView setPickup = Ui.chip(this, "Set pickup", pickingPickup);
        TextView setDrop = Ui.chip(this, "Set drop-off", !pickingPickup);
        setPickup.setTag("pick_pickup");
        setDrop.setTag("pick_drop");
        setPickup.setOnClickListener(v -> { pickingPickup = true; showPlaces(); });
        setDrop.setOnClickListener(v -> { pickingPickup = false; showPlaces(); });
        which.addView(setPickup); which.addView(setDrop);
        sheet.addView(which);

        pickupTv = Ui.text(this, "", 15, 0xFF111111, true);
        pickupTv.setTag("pickup");
        dropTv = Ui.text(this, "", 15, 0xFF111111, true);
        dropTv.setTag("drop");
        sheet.addView(Ui.label(this, "Pickup"));
        sheet.addView(pickupTv);
        EditText pickupName = Ui.input(this, "Pickup address (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        pickupName.setTag("pickup_address");
        sheet.addView(pickupName);
        sheet.addView(Ui.label(this, "Drop-off"));
        sheet.addView(dropTv);
        EditText dropName = Ui.input(this, "Drop-off address (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        dropName.setTag("drop_address");
        sheet.addView(dropName);
        showPlaces();
        if (pickup == null) locate();

        sheet.addView(Ui.label(this, "Your fare (J$)"));
        EditText fare = Ui.input(this, "e.g. 1500", InputType.TYPE_CLASS_NUMBER);
        fare.setTag("fare");
        sheet.addView(fare);

        sheet.addView(Ui.label(this, "Car class"));
        sheet.addView(chipRow(CLASSES, Fmt::classLabel, fClass, k -> fClass = k, "class_"));
        sheet.addView(Ui.label(this, "Pay with"));
        sheet.addView(chipRow(PAYMENTS, Fmt::payment, fPay, k -> fPay = k, "pay_"));

        Button go = Ui.primary(this, "Request ride");
        go.setTag("request");
        go.setOnClickListener(v -> {
            String f = fare.getText().toString().trim();
            int amount = f.isEmpty() ? 0 : Integer.parseInt(f);
            if (drop == null) { Ui.toast(this, "Tap the map to set your drop-off"); return; }
            if (amount <= 0) { Ui.toast(this, "Enter the fare you offer"); return; }
            JSONObject body = J.o(
                "origin", named(pickup, pickupName),
                "dest", named(drop, dropName),
                "rider_bid_fare_jmd", amount,
                "mode", "FLEX_BID",
                "service_class", fClass,
                "payment_method", fPay,
                "origin_is_gps", originIsGps);
            Ui.enable(go, false);
            Api.post(this, "/api/rides", body, (r, err) -> {
                Ui.enable(go, true);
                if (err != null) { Ui.toast(this, err); return; }
                JSONObject created = r.optJSONObject("ride");
                if (created != null) openRide(created.optString("id"));
            });
        });
        sheet.addView(go);
    }

    interface Pick { void set(String key); }

    /** One chip per key, exactly one on. */
    HorizontalScrollView chipRow(String[] keys, Function<String, String> label, String current, Pick pick, String tag) {
        LinearLayout row = Ui.row(this);
        List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            TextView c = Ui.chip(this, label.apply(k), k.equals(current));
            c.setTag(tag + k);
            chips.add(c);
            c.setOnClickListener(v -> {
                pick.set(k);
                for (int j = 0; j < keys.length; j++) Ui.chipOn(this, chips.get(j), keys[j].equals(k));
            });
            row.addView(c);
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(row);
        return hs;
    }

    /** The place with the typed address, if any, in place of its coordinates. */
    static JSONObject named(JSONObject place, EditText typed) {
        String t = typed.getText().toString().trim();
        if (place == null || t.isEmpty()) return place;
        return J.pt(place.optDouble("lat"), place.optDouble("lng"), t);
    }

    /** With a fix, the pickup starts at the rider's own position. */
    void locate() {
        Loc.once(this, l -> {
            if (l == null || pickup != null || !"request".equals(view) || gone()) return;
            pickup = J.pt(l.getLatitude(), l.getLongitude(), "My location");
            originIsGps = true;
            showPlaces();
            map.center(l.getLatitude(), l.getLongitude(), 15);
        });
    }

    void showPlaces() {
        if (pickupTv == null) return;
        pickupTv.setText(pickup == null ? "Tap the map to set it" : pickup.optString("address"));
        dropTv.setText(drop == null ? "Tap the map to set it" : drop.optString("address"));
        TextView a = sheet.findViewWithTag("pick_pickup"), b = sheet.findViewWithTag("pick_drop");
        if (a != null) { Ui.chipOn(this, a, pickingPickup); Ui.chipOn(this, b, !pickingPickup); }
        if (pickup != null) map.pin("pickup", pickup.optDouble("lat"), pickup.optDouble("lng"), "Pickup", 0xFF0B3D2E);
        else map.unpin("pickup");
        if (drop != null) map.pin("drop", drop.optDouble("lat"), drop.optDouble("lng"), "Drop-off", 0xFFF2B705);
        else map.unpin("drop");
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == Loc.REQ && Loc.granted(this) && pickup == null && "request".equals(view)) locate();
    }

    // ---------- ride ----------

    void openRide(String id) { rideId = id; lastSig = ""; setView("ride"); fetchRide(); }

    void fetchRide() {
        if (rideId == null) return;
        final String id = rideId;
        Api.get(this, "/api/rides/" + id, (r, err) -> {
            if (!id.equals(rideId)) return;
            if (err != null) {
                if (Api.unauthorized(r)) logout();
                return;
            }
            ride = r.optJSONObject("ride");
            driver = r.optJSONObject("driver");
            bids = r.optJSONArray("bids");
            contactPhone = J.has(r, "contact_phone") ? r.optString("contact_phone") : null;
            renderRide();
        });
    }

    void renderRide() {
        if (ride == null || gone()) return;
        String status = ride.optString("status");
        boolean onTrip = "MATCHED".equals(status) || "ARRIVED".equals(status) || "IN_PROGRESS".equals(status);

        JSONObject origin = ride.optJSONObject("origin");
        JSONObject dest = ride.optJSONObject("dest");
        map.pin("pickup", origin.optDouble("lat"), origin.optDouble("lng"), "Pickup", 0xFF0B3D2E);
        map.pin("drop", dest.optDouble("lat"), dest.optDouble("lng"), "Drop-off", 0xFFF2B705);
        if (onTrip && driver != null && J.has(driver, "lat")) {
            map.pin("car", driver.optDouble("lat"), driver.optDouble("lng"), driver.optString("name"), 0xFF1565C0);
        } else map.unpin("car");
        map.trail(onTrip ? ride.optJSONArray("trail") : null);
        if (!onTrip) stopSharing();

        // Rebuilt only when something on the sheet changes, so the 6 s poll keeps the scroll and switch.
        String sig = status + "|" + bids + "|" + contactPhone + "|" + ride.optString("cancel_fee_status")
            + "|" + ride.optBoolean("rider_share_live_loc") + "|" + ride.optInt("cash_due_jmd");
        if (sig.equals(lastSig) && sheet.getChildCount() > 0) return;
        lastSig = sig;
        map.fit();
        sheet.removeAllViews();

        switch (status) {
            case "SEARCHING": offers(); break;
            case "MATCHED": case "ARRIVED": case "IN_PROGRESS": trip(status); break;
            case "COMPLETED": {
                sheet.addView(header("You've arrived"));
                int cashDue = ride.optInt("cash_due_jmd");
                LinearLayout pay = Ui.card(this);
                pay.setBackground(Ui.round(this, 0xFF0B3D2E, 16, 0));
                pay.addView(Ui.text(this, cashDue > 0 ? "Pay your driver in cash" : "Paid from your AlsaTra Wallet", 14, 0xFFCFE3DA, false));
                TextView amount = Ui.text(this, Fmt.jmd(cashDue > 0 ? cashDue : ride.optInt("final_fare_jmd")), 34, 0xFFF2B705, true);
                amount.setTag("to_pay");
                pay.addView(amount);
                sheet.addView(pay);
                if (ride.optDouble("prior_fee_collected_jmd") > 0) {
                    sheet.addView(Ui.muted(this, "Includes " + Fmt.jmd(ride.optDouble("prior_fee_collected_jmd")) + " you owed from a cancelled ride."));
                }
                sheet.addView(againButton("Request another ride"));
                break;
            }
            default: {
                sheet.addView(header("NO_DRIVER".equals(status) ? "No driver took this ride" : "Ride cancelled"));
                String msg = ride.optString("cancel_reason", "");
                if (!msg.isEmpty() && !"null".equals(msg)) sheet.addView(Ui.muted(this, msg));
                int fee = ride.optInt("cancel_fee_jmd");
                if ("CHARGED".equals(ride.optString("cancel_fee_status"))) {
                    TextView t = Ui.text(this, "A " + Fmt.jmd(fee) + " cancellation fee was charged to your AlsaTra Wallet.", 14, 0xFFC62828, true);
                    t.setTag("fee");
                    sheet.addView(t);
                } else if ("WAIVED".equals(ride.optString("cancel_fee_status"))) {
                    sheet.addView(Ui.muted(this, "Your driver removed the " + Fmt.jmd(fee) + " cancellation fee."));
                }
                sheet.addView(againButton("Request a new ride"));
                break;
            }
        }
    }

    Button againButton(String label) {
        Button again = Ui.primary(this, label);
        again.setTag("new_request");
        again.setOnClickListener(v -> { drop = null; requestForm(); });
        return again;
    }

    void offers() {
        sheet.addView(header("Finding your driver"));
        sheet.addView(Ui.muted(this, "You offered " + Fmt.jmd(ride.optInt("rider_bid_fare_jmd")) + ". Drivers near you can take it or make an offer."));
        sheet.addView(Ui.place(this, 0xFF0B3D2E, "Pickup", ride.optJSONObject("origin").optString("address")));
        sheet.addView(Ui.place(this, 0xFFF2B705, "Drop-off", ride.optJSONObject("dest").optString("address")));
        sheet.addView(Trip.details(this, ride));
        if (bids == null || bids.length() == 0) {
            sheet.addView(Ui.label(this, "Waiting for offers..."));
        } else {
            sheet.addView(Ui.label(this, bids.length() + (bids.length() == 1 ? " offer" : " offers")));
            for (int i = 0; i < bids.length(); i++) sheet.addView(offerCard(bids.optJSONObject(i)));
        }
        sheet.addView(cancelButton());
    }

    LinearLayout offerCard(JSONObject bid) {
        JSONObject d = bid.optJSONObject("driver");
        if (d == null) d = new JSONObject();
        LinearLayout c = Ui.card(this);
        c.setTag("offer");
        LinearLayout top = Ui.row(this);
        top.addView(Trip.face(this, d.optBoolean("has_photo") ? d.optString("id") : null));
        LinearLayout who = Ui.col(this);
        who.addView(Ui.text(this, d.optString("name") + "   " + Fmt.stars(d.optDouble("rating", 0)), 16, 0xFF111111, true));
        who.addView(Ui.muted(this, d.optString("vehicle_model") + " · " + d.optString("plate_number")
            + (J.has(bid, "eta_min") ? " · " + Fmt.min(bid.optDouble("eta_min")) + " away" : "")));
        top.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        top.addView(Ui.text(this, Fmt.jmd(bid.optInt("offered_fare_jmd")), 20, 0xFF111111, true));
        c.addView(top);
        Button choose = Ui.primary(this, "Choose");
        choose.setTag("choose");
        choose.setOnClickListener(v -> {
            Ui.enable(choose, false);
            Api.post(this, "/api/rides/" + rideId + "/bids/" + bid.optString("id") + "/choose", null, (r, err) -> {
                Ui.enable(choose, true);
                if (err != null) { Ui.toast(this, err); fetchRide(); return; }
                lastSig = ""; fetchRide();
            });
        });
        c.addView(choose);
        return c;
    }

    void trip(String status) {
        sheet.addView(header("MATCHED".equals(status) ? "Your driver is on the way"
            : "ARRIVED".equals(status) ? "Your driver is here" : "On your way"));
        LinearLayout info = Ui.card(this);
        LinearLayout who = Ui.row(this);
        JSONObject d = driver == null ? new JSONObject() : driver;
        who.addView(Trip.face(this, d.optBoolean("has_photo") ? d.optString("id") : null));
        LinearLayout col = Ui.col(this);
        col.addView(Ui.text(this, d.optString("name", "Driver") + "   " + Fmt.stars(d.optDouble("rating", 0)), 17, 0xFF111111, true));
        col.addView(Ui.muted(this, d.optString("vehicle_model") + " · " + d.optString("plate_number")));
        who.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        who.addView(Ui.text(this, Fmt.jmd(ride.optInt("agreed_fare_jmd")), 22, 0xFF111111, true));
        info.addView(who);
        info.addView(Ui.place(this, 0xFF0B3D2E, "Pickup", ride.optJSONObject("origin").optString("address")));
        info.addView(Ui.place(this, 0xFFF2B705, "Drop-off", ride.optJSONObject("dest").optString("address")));
        info.addView(Ui.muted(this, Fmt.payment(ride.optString("payment_method"))));
        if (contactPhone != null) info.addView(Trip.call(this, contactPhone, "Call driver"));
        sheet.addView(info);

        if (!"IN_PROGRESS".equals(status)) {
            LinearLayout pinCard = Ui.card(this);
            pinCard.setBackground(Ui.round(this, 0xFFFFF4CC, 16, 0xFFF0DC8A));
            pinCard.addView(Ui.text(this, "Your PIN", 13, 0xFF5A4500, false));
            TextView pin = Ui.text(this, ride.optString("pin"), 30, 0xFF111111, true);
            pin.setLetterSpacing(0.4f);
            pin.setTag("pin");
            pinCard.addView(pin);
            pinCard.addView(Ui.muted(this, "Tell your driver this PIN to start the trip."));
            sheet.addView(pinCard);

            Switch share = new Switch(this);
            share.setText("Share my live location with the driver");
            share.setTextSize(15);
            share.setTag("share_location");
            share.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
            share.setChecked(ride.optBoolean("rider_share_live_loc"));
            if (share.isChecked()) startSharing();
            share.setOnCheckedChangeListener((s, on) -> Api.post(this, "/api/rides/" + rideId + "/share-location",
                J.o("enabled", on), (r, err) -> {
                    if (err != null) { Ui.toast(this, err); return; }
                    if (on) startSharing(); else stopSharing();
                }));
            sheet.addView(share);
        }

        if (!"IN_PROGRESS".equals(status)) sheet.addView(cancelButton());
        Button sos = Ui.danger(this, "SOS");
        sos.setOnClickListener(v -> Trip.sos(this, rideId));
        sheet.addView(sos);
    }

    Button cancelButton() {
        Button b = Ui.ghost(this, "Cancel ride");
        b.setTag("cancel");
        b.setOnClickListener(v -> Trip.cancel(this, rideId, true, () -> { lastSig = ""; fetchRide(); }));
        return b;
    }

    // ---------- live location ----------

    final LocationListener shareFix = this::sendFix;

    void sendFix(Location l) {
        if (sharing && rideId != null)
            Api.post(this, "/api/rides/" + rideId + "/rider-location", J.o("lat", l.getLatitude(), "lng", l.getLongitude()), (r, err) -> {});
    }

    @SuppressWarnings("MissingPermission")
    void startSharing() {
        if (sharing || !Loc.granted(this)) return;
        sharing = true;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String p : lm.getProviders(true)) lm.requestLocationUpdates(p, 5000, 5, shareFix, Looper.getMainLooper());
        Location now = Loc.last(this);
        if (now != null) sendFix(now);
    }

    void stopSharing() {
        if (!sharing) return;
        sharing = false;
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(shareFix);
    }

    // ---------- socket events ----------

    void onEvent(String type, JSONObject d) {
        switch (type) {
            case "_unauthorized":
                logout();
                break;
            case "ride_matched": {
                JSONObject r = d.optJSONObject("ride");
                if (r != null && (rideId == null || rideId.equals(r.optString("id")))) openRide(r.optString("id"));
                break;
            }
            case "bid":
            case "ride_arrived":
            case "ride_started":
            case "stop_arrived":
            case "stop_departed":
            case "ride_completed":
            case "ride_cancelled":
                if ("ride".equals(view)) fetchRide();
                break;
        }
    }

    @Override protected void onStart() { super.onStart(); ws.connect(); }
    @Override protected void onStop() { super.onStop(); ws.close(); }

    @Override protected void onResume() {
        super.onResume();
        map.resume();
        ui.removeCallbacks(poll); ui.postDelayed(poll, 1500);
    }

    @Override protected void onPause() { super.onPause(); map.pause(); ui.removeCallbacks(poll); }

    @Override protected void onDestroy() { super.onDestroy(); stopSharing(); ws.close(); ui.removeCallbacksAndMessages(null); map.destroy(); }
}
