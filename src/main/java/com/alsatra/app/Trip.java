package com.alsatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pieces both trip screens share: faces, ride details, calling and cancelling. */
final class Trip {
    private Trip() {}

    /** The user's photo in a circle, or a plain grey circle when there is none (userId null). */
    static View face(Activity a, String userId) {
        ImageView v = new ImageView(a);
        v.setTag("face");
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackground(Ui.round(a, 0xFFCFD8D4, 999, 0xFFFFFFFF));
        v.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 52));
        lp.rightMargin = Ui.dp(a, 12);
        v.setLayoutParams(lp);
        if (userId == null) return v;
        new Thread(() -> {
            try (Response r = Api.http.newCall(Api.request(a, "/api/users/" + userId + "/photo").build()).execute()) {
                if (!r.isSuccessful()) return;
                byte[] bytes = r.body().bytes();
                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (b != null) a.runOnUiThread(() -> v.setImageBitmap(b));
            } catch (Exception ignored) { /* the placeholder stays */ }
        }).start();
        return v;
    }

    /** One line: the ride's class, its distance and how many stops it has. */
    static View details(Activity a, JSONObject ride) {
        JSONArray stops = ride.optJSONArray("stops");
        int n = stops == null ? 0 : stops.length();
        return Ui.muted(a, Fmt.classLabel(ride.optString("service_class")) + " · " + Fmt.km(ride.optDouble("distance_km", 0))
                + (n > 0 ? " · " + n + (n == 1 ? " stop" : " stops") : ""));
    }

    static Button call(Activity a, String phone, String label) {
        Button b = Ui.ghost(a, "📞 " + label);
        b.setTag("call");
        b.setOnClickListener(v -> {
            try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
            catch (Exception e) { Ui.toast(a, phone); }
        });
        return b;
    }

    static final String[] RIDER_REASONS = { "Changed my plans", "Driver is taking too long", "Booked by mistake", "Other" };
    static final String[] DRIVER_REASONS = { "Rider didn't show up", "Rider asked me to cancel", "Car trouble", "Other" };

    /** Asks for a reason and a confirmation, then cancels the ride and runs after on success. */
    static void cancel(Activity a, String rideId, boolean byRider, Runnable after) {
        String[] reasons = byRider ? RIDER_REASONS : DRIVER_REASONS;
        int[] pick = { 0 };
        new AlertDialog.Builder(a)
                .setTitle(byRider ? "Cancel this ride? A cancellation fee may apply once a driver is on the way." : "Cancel this trip?")
                .setSingleChoiceItems(reasons, 0, (d, which) -> pick[0] = which)
                .setPositiveButton("Cancel ride", (d, w) -> Api.post(a, "/api/rides/" + rideId + "/cancel",
                        J.o("reason", reasons[pick[0]]), (res, err) -> {
                            if (err != null) { Ui.toast(a, err); return; }
                            Ui.toast(a, "Ride cancelled");
                            after.run();
                        }))
                .setNegativeButton("Keep it", null).show();
    }

    /** Alerts the safety desk about the ride, then offers a call to 119. */
    static void sos(Activity a, String rideId) {
        Location loc = Loc.last(a);
        // With no last fix, the alert is sent without coordinates.
        JSONObject body = loc == null ? new JSONObject() : J.o("lat", loc.getLatitude(), "lng", loc.getLongitude());
        Api.post(a, "/api/rides/" + rideId + "/sos", body, (r, err) -> {
            // The reply can arrive after the activity has finished, and a dialog cannot be shown
            // then. The dialog still appears on error, with the 119 fallback.
            if (a.isFinishing() || a.isDestroyed()) return;
            new AlertDialog.Builder(a)
                .setTitle("SOS")
                .setMessage((err != null ? "Couldn't reach the safety desk: " + err : r.optString("message", "Safety desk alerted.")) + "\n\nIf you are in danger, call 119.")
                .setPositiveButton("Call 119", (d, w) -> a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:119"))))
                .setNegativeButton("Close", null).show();
        });
    }
}
