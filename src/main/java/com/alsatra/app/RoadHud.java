/*
 * Handles crowd road reports on the shared MapBox: a category table supplies labels and dot
 * colors, and dialogs post new reports or votes to the server. Each successful post or vote calls
 * refreshAlerts, which refetches the report list and replaces the map's alert dots. Tapping a dot
 * opens the vote sheet for that report, closing the loop. Two launchers hand coordinates to an
 * external navigation app, each trying an app link first and then a web link.
 */
package com.alsatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Crowd road reports painted on the map as pins: posting a report, confirming or clearing one,
 * and handing a destination off to Google Maps or Waze.
 */
final class RoadHud {
    /**
     * Pairs each category code with its display label; the row order is the order shown in the
     * report picker, and the picked index selects the row.
     */
    static final String[][] CATS = {
            {"TRAFFIC", "🚦 Heavy Traffic"},
            {"POLICE", "🚓 Police Check"},
            {"POTHOLE", "🕳️ Pothole / Bad Road"},
            {"ACCIDENT", "💥 Accident"},
            {"FLOODING", "🌊 Flooding"},
            {"ROAD_CLOSED", "🚧 Road Closed"},
            {"HAZARD", "⚠️ Road Hazard"},
            {"GAS_PRICE", "⛽ Fuel Update"},
    };

    static String labelFor(String category) {
        for (String[] c : CATS) if (c[0].equals(category)) return c[1];
        // Codes missing from the table still get a label, e.g. ICE gives "⚠️ ICE".
        return "⚠️ " + category;
    }

    /** Pin color by category. */
    static int colorFor(String category) {
        // TRAFFIC, HAZARD and any code not listed here fall through to the default color.
        switch (category) {
            case "POLICE":      return 0xFF1565C0;
            case "POTHOLE":    return 0xFF6D4C41;
            case "ACCIDENT":   return 0xFFC62828;
            case "FLOODING":   return 0xFF0277BD;
            case "ROAD_CLOSED": return 0xFFAD1457;
            case "GAS_PRICE":  return 0xFF2E7D32;
            default:           return 0xFFE65100;
        }
    }

    /** Fetches and draws incident dots on the map. Tapping one opens the confirm sheet. */
    static void refreshAlerts(Activity a, MapBox box) {
        Api.get(a, "/api/map/reports", (j, err) -> {
            // On error the callback returns before setAlerts, so the dots already on the map stay;
            // a reply without a reports array clears them.
            if (err != null || j == null) return;
            box.setAlerts(j.optJSONArray("reports"), r -> showAlertDialog(a, box, r));
        });
    }

    /** One pin's confirm-or-clear sheet. */
    static void showAlertDialog(Activity a, MapBox box, JSONObject r) {
        String title = labelFor(r.optString("category"));
        String note = r.optString("note", "");
        String who = "Reported by " + r.optString("reporter_name", "Member");
        // Counts default to 1 confirmation and 0 dismissals; the body is the note and a blank line
        // when a note exists, then the reporter line, then both tallies.
        int up = r.optInt("confirmations", 1), down = r.optInt("dismissals", 0);
        String body = (note.isEmpty() ? "" : note + "\n\n") + who + "\n👍 " + up + " confirmed · 👎 " + down + " cleared";
        new AlertDialog.Builder(a)
                .setTitle(title).setMessage(body)
                .setPositiveButton("👍 Still there", (d, w) -> vote(a, box, r.optString("id"), "CONFIRM"))
                .setNegativeButton("👎 Cleared", (d, w) -> vote(a, box, r.optString("id"), "GONE"))
                .setNeutralButton("Close", null).show();
    }

    static void vote(Activity a, MapBox box, String id, String vote) {
        // Sends {"vote": vote}; any vote other than CONFIRM gets the cleared thanks, and a
        // successful vote refetches the dots so the map reflects the new state.
        Api.post(a, "/api/map/reports/" + id + "/vote", J.o("vote", vote), (j, err) -> {
            if (err != null) { Ui.toast(a, err); return; }
            Ui.toast(a, "CONFIRM".equals(vote) ? "Confirmed — thanks!" : "Marked cleared — thanks!");
            refreshAlerts(a, box);
        });
    }

    /**
     * Two-step pin dropper: category list first, then the optional note box. The report is placed at
     * the last known fix, else the map center, else Kingston.
     */
    static void openReportDialog(Activity a, MapBox box) {
        String[] labels = new String[CATS.length];
        for (int i = 0; i < CATS.length; i++) labels[i] = CATS[i][1];
        new AlertDialog.Builder(a)
                .setTitle("⚠️ Report Live Road Alert")
                .setItems(labels, (dialog, which) -> {
                    // The index which follows the same order the labels were built in, so the
                    // chosen row gives both the code and the title.
                    String category = CATS[which][0];
                    EditText note = Ui.input(a, "Optional details (e.g. left lane blocked)", InputType.TYPE_CLASS_TEXT);
                    LinearLayout form = Ui.col(a);
                    int p = Ui.dp(a, 16);
                    form.setPadding(p, Ui.dp(a, 8), p, 0);
                    form.addView(note);
                    new AlertDialog.Builder(a)
                            .setTitle(CATS[which][1]).setView(form)
                            .setPositiveButton("Post Alert", (d, w) -> {
                                // The last fix is used only if it falls inside Jamaica; otherwise
                                // the map center is used, and if that is also outside, Kingston.
                                Location fix = Loc.last(a);
                                double lat = fix != null && Loc.inJamaica(fix.getLatitude(), fix.getLongitude()) ? fix.getLatitude() : box.centerLat();
                                double lng = fix != null && Loc.inJamaica(fix.getLatitude(), fix.getLongitude()) ? fix.getLongitude() : box.centerLng();
                                if (!Loc.inJamaica(lat, lng)) { lat = MapBox.KINGSTON_LAT; lng = MapBox.KINGSTON_LNG; }
                                // Severity is always sent as 2 and the note is trimmed, so an
                                // untouched box posts an empty note.
                                Api.post(a, "/api/map/reports",
                                        J.o("category", category, "severity", 2, "title", CATS[which][1],
                                                "note", note.getText().toString().trim(), "lat", lat, "lng", lng),
                                        (j, err) -> {
                                            if (err != null) { Ui.toast(a, err); return; }
                                            Ui.toast(a, CATS[which][1] + " shared live!");
                                            refreshAlerts(a, box);
                                        });
                            }).setNegativeButton("Cancel", null).show();
                }).show();
    }

    /** Turn-by-turn in the Google Maps app, falling back to the web directions URL. */
    static void launchGoogleMaps(Activity a, double lat, double lng) {
        // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, e.g. 18.0127
        // becomes 18.012700.
        Uri turnByTurn = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=d", lat, lng));
        Intent nav = new Intent(Intent.ACTION_VIEW, turnByTurn);
        // Restricted to the Google Maps package; if that app is missing, startActivity throws and
        // the web directions link is tried next.
        nav.setPackage("com.google.android.apps.maps");
        try { a.startActivity(nav); return; } catch (Exception ignore) {}

        Uri web = Uri.parse(String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%f,%f&travelmode=driving", lat, lng));
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, web)); }
        catch (Exception e2) { Ui.toast(a, "No maps app installed"); }
    }

    /** Turn-by-turn in Waze, falling back to the Waze web link. */
    static void launchWaze(Activity a, double lat, double lng) {
        // No package is set, so any app registered for the waze scheme can take the intent; a
        // failure falls through to the web link.
        Uri turnByTurn = Uri.parse(String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", lat, lng));
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, turnByTurn)); return; } catch (Exception ignore) {}
        Uri web = Uri.parse(String.format(Locale.US, "https://waze.com/ul?ll=%f,%f&navigate=yes", lat, lng));
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, web)); }
        catch (Exception e2) { Ui.toast(a, "Could not open Waze"); }
    }
}
