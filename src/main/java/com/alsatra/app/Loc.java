package com.alsatra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/** Location helpers: check/request runtime permission and read the device's
 *  current (last known) position. Everything degrades gracefully when a
 *  phone has no fix or permission is denied. */
final class Loc {
    static final int REQ = 41;

    private Loc() {}

    /**
     * True with either the fine or the coarse permission, so an approximate-only grant still
     * counts as usable.
     */
    static boolean granted(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean precise(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static void ask(Activity a) {
        // Asking for both lets the user pick approximate instead. The result comes back with
        // request code REQ.
        a.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ);
    }

    /** Explains location use in-app before showing the system prompt.
     *  Driver mode text also covers use while the app is closed. */
    static void explainThenAsk(Activity a, boolean drivingMode) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the prompt is skipped.
        if (a.isFinishing() || a.isDestroyed()) return;
        String msg = drivingMode
                ? "AlsaTra uses your precise location while you are online, including when the app is closed or the screen is off, so riders nearby can find you and see you coming. It stops when you go offline. Your location is shared with your rider during a trip and is not sold."
                : "AlsaTra uses your location to set your pickup spot and show drivers near you. It is only used while you use the app and is not sold.";
        new AlertDialog.Builder(a).setTitle("Location").setMessage(msg)
                .setPositiveButton("Continue", (d, w) -> ask(a))
                .setNegativeButton("Not now", null).show();
    }

    /** Latest known fix across providers, or null. */
    @SuppressWarnings("MissingPermission")
    static Location last(Context c) {
        if (!granted(c)) return null;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            // Keeps the newest fix by timestamp across enabled providers. Stays null when no
            // provider has one.
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    interface Fix { void got(Location l); } // null if unavailable

    static boolean inJamaica(double lat, double lng) {
        // Inclusive box of latitude 17.6 to 18.6 and longitude -78.5 to -76.1. For example, 18.0,
        // -76.8 is inside.
        return lat >= 17.6 && lat <= 18.6 && lng >= -78.5 && lng <= -76.1;
    }

    /** Fetch the user's current position: a cached fix younger than two
     *  minutes, else a fresh fix from GPS (or network), falling back to the
     *  cached fix after 12 seconds or when no provider is enabled. Reports
     *  null without permission. */
    @SuppressWarnings("MissingPermission")
    static void once(Context c, Fix f) {
        if (!granted(c)) { f.got(null); return; }
        Location cached = last(c);
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // Reuse a cached fix only if it is fresh.
        if (cached != null && (System.currentTimeMillis() - cached.getTime()) < 120_000) { f.got(cached); return; }
        // GPS is preferred, and network is used only when GPS is off.
        String prov = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (prov == null) { f.got(cached); return; }
        // Single-element arrays let the listener and the timeout share mutable state. done ensures
        // f gets exactly one report.
        final boolean[] done = {false};
        final LocationListener[] hold = new LocationListener[1];
        hold[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                // Unregisters on the first fix so updates stop at once.
                lm.removeUpdates(this);
                if (!done[0]) { done[0] = true; f.got(l); }
            }
        };
        // Zero time and distance thresholds ask for the earliest fix. Callbacks run on the main
        // thread.
        lm.requestLocationUpdates(prov, 0, 0, hold[0], Looper.getMainLooper());
        // After 12 seconds, reports the older cached fix, which may be null. removeUpdates is
        // harmless if the listener is already gone.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            lm.removeUpdates(hold[0]);
            if (!done[0]) { done[0] = true; f.got(cached); }
        }, 12000);
    }
}
