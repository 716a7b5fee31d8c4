/*
 * Builds the account screen in code: a scrolling column with a profile card, an ID-check card, a
 * ride/drive switch, trip history, and link and action buttons. onCreate lays out the fixed parts
 * and then starts two requests, loadMe and loadTrips. Their callbacks fill the profile card, the
 * ID card (through renderId) and the history column. The ID form keeps its choices in fields
 * rather than in views, so renderId can rebuild the card without losing them. Photos picked
 * through Photo.choose come back in onActivityResult. Sign-out, and a successful role switch or
 * deletion, end by starting a fresh task and finishing this screen.
 */
package com.alsatra.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account: photo-ID checks, role switching, trip history, account deletion. */
public class AccountActivity extends Activity {
    /**
     * Request codes passed to Photo.choose and matched in onActivityResult. They must differ so a
     * result can be routed to idPhoto or selfie; any other code is ignored there.
     */
    static final int REQ_ID = 51, REQ_SELFIE = 52;

    /**
     * prof and idBox are cleared and rebuilt on every loadMe. hist is only appended to, which
     * stays correct because loadTrips runs once, from onCreate.
     */
    LinearLayout body, prof, idBox, hist;
    JSONObject me;
    /**
     * Form state that outlives each rebuild of the ID card. idType starts as DRIVERS_LICENCE until
     * the server reply or a chip tap changes it. idPhoto and selfie hold the values returned by
     * Photo.result and are cleared after a successful send. dob is taken from the server only
     * while it is still null, so a date the user picked is not overwritten by a reload.
     */
    String idType = "DRIVERS_LICENCE", idPhoto, selfie, dob;  // dob: YYYY-MM-DD
    /**
     * The chips of the current ID form, kept so onActivityResult can relabel them. They stay null
     * until renderId has built the open form.
     */
    TextView idBtn, selfieBtn;

    /**
     * Static so any activity can sign itself out. The location service is stopped before any
     * network call.
     */
    static void signOut(Activity a) {
        DriverLocationService.stop(a);
        // Clears the stored session, opens the login screen as a new task with the old back stack
        // removed, and finishes the calling activity.
        Runnable done = () -> {
            Store.logout(a);
            a.startActivity(new Intent(a, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            a.finish();
        };
        // A signed-in driver is marked offline first; the session is cleared whatever the reply.
        if ("DRIVER".equals(Store.role(a)) && Store.token(a) != null) {
            // The callback ignores both the reply and any error, so logout still completes when
            // offline. The return stops done from running a second time.
            Api.post(a, "/api/driver/online", J.o("online", false), (j, err) -> done.run());
            return;
        }
        // Riders, and drivers with no stored token, skip the offline request and sign out at once.
        done.run();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView root = new ScrollView(this);
        body = Ui.col(this);
        int p = Ui.dp(this, 18);
        body.setPadding(p, p, p, p);
        body.setBackgroundColor(0xFFF4F6F5);
        // fillViewport stretches body to the screen height when there is little content, so the
        // light background covers the whole screen.
        root.setFillViewport(true);
        root.setBackgroundColor(0xFF0B3D2E);
        root.addView(body);

        setContentView(root);
        Ui.fitSystemBars(root);

        TextView back = Ui.text(this, "←  Back", 16, 0xFF0B3D2E, true);
        back.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        back.setOnClickListener(v -> finish());
        body.addView(back);

        body.addView(Ui.title(this, Store.name(this)));
        prof = Ui.card(this); prof.setTag("profile"); body.addView(prof);

        body.addView(Ui.label(this, "Your ID and photo"));
        idBox = Ui.card(this); idBox.setTag("id_box"); body.addView(idBox);

        body.addView(Ui.label(this, "Ride or drive"));
        LinearLayout sw = Ui.card(this);
        sw.addView(Ui.muted(this, "One account can ride and drive. Drivers need approved documents and a subscription to get requests."));
        // Read once while building the screen, so the button's label and target role are fixed for
        // this instance. switchRole restarts MainActivity on success anyway.
        boolean driver = "DRIVER".equals(Store.role(this));
        Button toggle = Ui.ghost(this, driver ? "Switch to riding" : "Switch to driving");
        toggle.setTag("switch_role");
        toggle.setOnClickListener(v -> switchRole(driver ? "RIDER" : "DRIVER", toggle));
        sw.addView(toggle);
        body.addView(sw);

        body.addView(Ui.label(this, "Your trips"));
        hist = Ui.col(this); body.addView(hist);

        Button priv = Ui.ghost(this, "Privacy policy");
        priv.setTag("privacy");
        // Web links are built on Api.base, so they follow whichever server the API calls use.
        priv.setOnClickListener(v -> open(Api.base + "/privacy"));
        body.addView(priv);

        Button terms = Ui.ghost(this, "Terms of use");
        terms.setTag("terms");
        terms.setOnClickListener(v -> open(Api.base + "/terms"));
        body.addView(terms);

        Button disclaimer = Ui.ghost(this, "Legal disclaimer");
        disclaimer.setTag("disclaimer");
        disclaimer.setOnClickListener(v -> open(Api.base + "/disclaimer"));
        body.addView(disclaimer);

        Button hub = Ui.primary(this, "💬 AlsaTra Community Hub");
        hub.setOnClickListener(v -> open(Api.base + "/community"));
        body.addView(hub);

        Button site = Ui.ghost(this, "Open AlsaTra website");
        site.setOnClickListener(v -> open(Api.base));
        body.addView(site);

        Button sos = Ui.ghost(this, "Emergency: call 119");
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call,
        // so no call permission is needed.
        sos.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:119"))));
        body.addView(sos);

        Button logout = Ui.danger(this, "Log out");
        logout.setOnClickListener(v -> {
            // Disabled so a second tap cannot start another sign-out while the offline request is
            // pending.
            Ui.enable(logout, false);
            signOut(this);
        });
        body.addView(logout);

        Button del = Ui.ghost(this, "Delete my account");
        del.setTag("delete_account");
        del.setTextColor(0xFFC62828);
        del.setOnClickListener(v -> confirmDelete());
        body.addView(del);

        body.addView(Ui.muted(this, "AlsaTra 1.6.0 · Private test: card payments are not connected yet."));

        // Both requests run independently. Their arrival order does not matter because each writes
        // to its own container.
        loadMe();
        loadTrips();
    }

    /**
     * If no app can handle the URL, startActivity throws. The URL is then shown in a toast, so the
     * user can still read it.
     */
    void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(this, url); }
    }

    /* ---- profile + verification ---- */

    void loadMe() {
        Api.get(this, "/api/me", (j, err) -> {
            // On error the profile and ID cards stay empty; only a toast is shown.
            if (err != null) { Ui.toast(this, err); return; }
            me = j;
            JSONObject u = j.optJSONObject("user");
            // A reply with no user object leaves both cards untouched, so the ID form is not
            // shown.
            if (u == null) return;
            // Cleared first so a repeat loadMe, such as the one after sending the ID, does not
            // stack a second copy.
            prof.removeAllViews();
            LinearLayout top = Ui.row(this);

            JSONObject ver = u.optJSONObject("verification");
            // The user id is passed only when verification reports has_selfie; otherwise null is
            // passed.
            top.addView(Trip.face(this, ver != null && ver.optBoolean("has_selfie", false)
                    ? u.optString("id") : null));

            LinearLayout who = Ui.col(this);
            who.addView(Ui.text(this, u.optString("phone"), 16, 0xFF111111, true));
            String role = "DRIVER".equals(u.optString("role")) ? "Driver" : "Rider";
            who.addView(Ui.muted(this, role + " · "
                    + Fmt.stars(u.optDouble("rating", 0))));
            top.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            prof.addView(top);

            prof.addView(Ui.divider(this));
            prof.addView(Ui.muted(this, "AlsaTra Wallet"));
            double bal = u.optDouble("wallet_jmd", 0);
            // A negative balance is drawn red and followed by an explanation. A zero or positive
            // balance is drawn in normal text with no note.
            prof.addView(Ui.text(this, Fmt.jmd(bal), 24, bal < 0 ? 0xFFC62828 : 0xFF111111, true));
            if (bal < 0) {
                prof.addView(Ui.muted(this, "You owe this from a cancelled ride. It is added to your next cash fare."));
            }

            // The driver balance block appears only when the reply carries a driver object.
            JSONObject drv = j.optJSONObject("driver");
            if (drv != null) {
                prof.addView(Ui.muted(this, "Driver balance"));
                prof.addView(Ui.text(this, Fmt.jmd(drv.optDouble("float_jmd", 0)), 20,
                        0xFF111111, true));
            }
            // A missing verification object becomes empty, so renderId falls back to status
            // UNVERIFIED and shows the open form.
            if (ver == null) ver = new JSONObject();
            renderId(ver, u.optString("name"));
        });
    }

    /**
     * Rebuilds the ID card from the verification object. When the status is VERIFIED or pending
     * and no verify extra is set, only the status, the help text and a resend button are shown.
     * Otherwise the full form is built.
     */
    void renderId(JSONObject v, String name) {
        idBox.removeAllViews();
        String st = v.optString("status", "UNVERIFIED");
        TextView status = Ui.text(this, "ID check: " + Fmt.verification(st), 16,
                "VERIFIED".equals(st) ? 0xFF1B7F4C
                    : "REJECTED".equals(st) ? 0xFFC62828 : 0xFF111111, true);
        status.setTag("id_status");
        idBox.addView(status);

        // The rejection reason is shown only for REJECTED when the server sent a note.
        if ("REJECTED".equals(st) && J.has(v, "note"))
            idBox.addView(Ui.text(this, "Reason: " + v.optString("note"), 14, 0xFFC62828, false));

        idBox.addView(Ui.muted(this,
                "Use a driver's licence, passport or national ID, and a selfie as your profile photo. "
              + "Your name must match your ID. Under 18 without an ID? Add a selfie. "
              + "Only AlsaTra staff see your ID photo; your driver sees your selfie during a trip."));

        // The verify extra comes from the launching intent or is set by the resend button. It
        // forces the form open whatever the status.
        boolean forced = getIntent().getBooleanExtra("verify", false);
        boolean open = forced || "UNVERIFIED".equals(st) || "REJECTED".equals(st);
        if (!open) {
            Button resend = Ui.ghost(this, "Send my ID again");
            // Writes the extra into this activity's own intent and re-renders with the same data,
            // so the form opens without a new request.
            resend.setOnClickListener(v2 -> { getIntent().putExtra("verify", true); renderId(v, name); });
            idBox.addView(resend);
            return;
        }

        // A stored id_type from the server replaces the current choice on every render where it is
        // present.
        if (J.has(v, "id_type")) idType = v.optString("id_type");
        // The value needs at least 10 characters; it is cut to its first 10, the YYYY-MM-DD part
        // of a longer timestamp.
        if (dob == null && J.has(v, "date_of_birth"))
            dob = v.optString("date_of_birth").substring(0, 10);

        idBox.addView(Ui.label(this, "Type of ID"));
        LinearLayout chips = Ui.row(this);
        // ts holds the chips in the same order as Fmt.ID_KEYS, so index i in the click loop pairs
        // chip i with key i.
        List<TextView> ts = new ArrayList<>();
        LinearLayout idFields = Ui.col(this);
        for (String k : Fmt.ID_KEYS) {
            TextView t = Ui.chip(this, Fmt.idType(k), k.equals(idType));
            t.setTag("idtype_" + k);
            ts.add(t);
            // Each listener captures its own key k. A tap restyles every chip so exactly the
            // chosen one is shown as on.
            t.setOnClickListener(v2 -> {
                idType = k;
                for (int i = 0; i < Fmt.ID_KEYS.length; i++) Ui.chipOn(this, ts.get(i), Fmt.ID_KEYS[i].equals(idType));
                // Minors without an ID skip the ID photo and number fields.
                idFields.setVisibility("MINOR_NO_ID".equals(idType) ? View.GONE : View.VISIBLE);
            });
            chips.addView(t);
        }
        // Wrapped in a horizontal scroller so every ID type fits on narrow screens; the scrollbar
        // is hidden.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(chips);
        idBox.addView(hs);

        idBox.addView(Ui.label(this, "Full name exactly as on the ID"));
        EditText nm = Ui.input(this, "First and last name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nm.setTag("id_name");
        nm.setText(name);
        idBox.addView(nm);

        idBox.addView(Ui.label(this, "Date of birth"));
        TextView dobChip = Ui.chip(this, dob == null ? "Choose date" : dob, false);
        dobChip.setTag("dob");
        dobChip.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 4));
        dobChip.setOnClickListener(v2 -> {
            Calendar c = Calendar.getInstance();
            // The picker opens 25 years before today. Its month is zero-based, so m=0 and d=9
            // format as "-01-09".
            new DatePickerDialog(this, (dp, y, m, d) -> {
                dob = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
                dobChip.setText(dob);
            }, c.get(Calendar.YEAR) - 25, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        idBox.addView(dobChip);

        // ---- skipped entirely when there is no ID to take a photo of ----
        idFields.addView(Ui.label(this, "Last 4 characters of the ID number (optional)"));
        EditText last4 = Ui.input(this, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        last4.setTag("id_last4");
        // The filter caps input at 4 characters. The send check then requires exactly 4 letters or
        // digits if anything was typed.
        last4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        idFields.addView(last4);

        idBtn = Ui.chip(this, idPhoto == null ? "📷 Photo of the ID (front, all corners showing)"
                : "✓ ID photo added (tap to change)", idPhoto != null);
        idBtn.setTag("id_photo");
        idBtn.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10));
        idBtn.setOnClickListener(v2 -> Photo.choose(this, REQ_ID, "Photo of your ID"));
        idFields.addView(idBtn);
        // Set here as well because the chip listener runs only on a tap. The first render must
        // hide the fields for MINOR_NO_ID too.
        idFields.setVisibility("MINOR_NO_ID".equals(idType) ? View.GONE : View.VISIBLE);
        idBox.addView(idFields);

        selfieBtn = Ui.chip(this, selfie == null ? "🤳 Selfie (your face, no sunglasses or hat)"
                : "✓ Selfie added (tap to change)", selfie != null);
        selfieBtn.setTag("selfie");
        selfieBtn.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10));
        selfieBtn.setOnClickListener(v2 -> Photo.choose(this, REQ_SELFIE, "Your selfie"));
        idBox.addView(selfieBtn);

        Button send = Ui.primary(this, "Send for checking");
        send.setTag("send_id");
        send.setOnClickListener(v2 -> {
            String nmv = nm.getText().toString().trim();
            String l4 = last4.getText().toString().trim();
            boolean minor = "MINOR_NO_ID".equals(idType);
            String err = null;
            // Checks run in order and the first failure wins. The name needs a space: "Ana" fails,
            // while "Ana Lee" passes. A minor skips the ID photo and number checks but still needs
            // a date of birth and a selfie.
            if (!nmv.contains(" ")) err = "Enter your first and last name as on your ID";
            else if (dob == null) err = "Choose your date of birth";
            else if (!minor && idPhoto == null) err = "Add a photo of your ID";
            else if (!minor && !l4.isEmpty() && !l4.matches("[A-Za-z0-9]{4}"))
                err = "The last 4 characters are letters or numbers";
            else if (selfie == null) err = "Add a selfie";
            if (err != null) { Ui.toast(this, err); return; }

            // J.o builds the object from alternating keys and values. Fields that apply to every
            // ID type go in first.
            JSONObject payload = J.o("id_type", idType, "full_name", nmv,
                "date_of_birth", dob, "selfie", selfie);
            // put declares a checked JSONException, hence the try. The ID photo and last 4 are
            // added only for ID types other than MINOR_NO_ID.
            if (!minor) try {
                payload.put("id_photo", idPhoto);
                if (!l4.isEmpty()) payload.put("id_number_last4", l4);
            } catch (Exception ignored) {}
            // Disabled while sending and re-enabled in the callback whether or not the request
            // fails.
            Ui.enable(send, false);
            Api.post(this, "/api/me/verification", payload, (res, sendErr) -> {
                Ui.enable(send, true);
                if (sendErr != null) { Ui.toast(this, sendErr); return; }
                Ui.toast(this, res.optString("message", "Sent for checking"));
                // Cleared so the next form starts empty. Removing the extra lets the rebuilt card
                // close unless the new status is UNVERIFIED or REJECTED.
                idPhoto = null; selfie = null;
                getIntent().removeExtra("verify");
                // Saves the session again with the same token and role but the name just sent.
                Store.login(this, Store.token(this), Store.role(this), nmv);
                // Reloads the profile, which rebuilds both cards from the new verification status.
                loadMe();
            });
        });
        idBox.addView(send);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only the two photo requests are handled here; any other code returns after the super
        // call.
        if (req != REQ_ID && req != REQ_SELFIE) return;
        Photo.result(this, res, data, (uri, err) -> {
            if (err != null) { Ui.toast(this, err); return; }
            if (req == REQ_ID) {
                idPhoto = uri;
                // The null check covers a result arriving before renderId has built the open form.
                if (idBtn != null) { idBtn.setText("✓ ID photo added (tap to change)");
                    Ui.chipOn(this, idBtn, true); }
            } else {
                selfie = uri;
                if (selfieBtn != null) { selfieBtn.setText("✓ Selfie added (tap to change)");
                    Ui.chipOn(this, selfieBtn, true); }
            }
        });
    }

    /* ---- role / deletion ---- */

    void switchRole(String role, Button b) {
        // Disabled until the reply arrives, so a double tap cannot send two role changes.
        Ui.enable(b, false);
        Api.post(this, "/api/me/role", J.o("role", role),
            (j, err) -> {
            Ui.enable(b, true);
            if (err != null) { Ui.toast(this, err); return; }
            // Leaving the driver role stops location tracking before the session is replaced.
            if (!"DRIVER".equals(role)) DriverLocationService.stop(this);
            // The server's reply supplies the new token and role; the stored name is kept.
            Store.login(this, j.optString("token"), j.optString("role"),
                Store.name(this));
            // MainActivity starts as a fresh task so it is rebuilt for the new role.
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }

    /**
     * Asks for a typed confirmation in a dialog before posting the delete request.
     */
    void confirmDelete() {
        LinearLayout form = Ui.col(this);
        int p = Ui.dp(this, 20);
        form.setPadding(p, Ui.dp(this, 8), p, 0);
        form.addView(Ui.text(this,
            "Your name, phone number, ID photo, selfie and driver documents are removed now. "
          + "Trip and payment records stay without your name, for safety and accounting. "
          + "This can't be undone.", 15, 0xFF111111, false));
        form.addView(Ui.label(this, "Type DELETE to confirm"));
        EditText conf = Ui.input(this, "DELETE",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        conf.setTag("delete_confirm");
        form.addView(conf);

        new AlertDialog.Builder(this).setTitle("Delete your account?").setView(form)
            .setPositiveButton("Delete", (dlg, w) -> {
                // The check trims the text and ignores case, so "delete " passes. The dialog has
                // already closed by now, so after the toast the user must reopen it.
                if (!"DELETE".equalsIgnoreCase(conf.getText().toString().trim())) {
                    Ui.toast(this, "Type DELETE to confirm"); return;
                }
                // The server always receives the literal "DELETE", whatever case the user typed.
                Api.post(this, "/api/me/delete", J.o("confirm", "DELETE"), (j, err) -> {
                    if (err != null) { Ui.toast(this, err); return; }
                    // On success the same teardown as sign-out runs: stop tracking, clear the
                    // session, then open login as a new task.
                    DriverLocationService.stop(this);
                    Store.logout(this);
                    Ui.toast(this, "Your account has been deleted");
                    startActivity(new Intent(this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                });
            })
            .setNegativeButton("Keep my account", null).show();
    }

    /* ---- history ---- */

    void loadTrips() {
        Api.get(this, "/api/rides", (j, err) -> {
            JSONArray a = j.optJSONArray("rides");
            // An error, a missing list or an empty list each add a single muted line in place of
            // cards.
            if (err != null || a == null || a.length() == 0) {
                hist.addView(Ui.muted(this, err != null ? err : "No trips yet.")); return;
            }
            // One formatter is reused for every row, with a medium date and short time in the
            // device locale.
            DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.optJSONObject(i);
                LinearLayout card = Ui.card(this);
                LinearLayout row = Ui.row(this);
                LinearLayout route = Ui.col(this);
                route.addView(Ui.text(this, r.optJSONObject("origin").optString("address")
                    + " → " + r.optJSONObject("dest").optString("address"), 15, 0xFF111111, true));
                // A time of 0 or less leaves out the date prefix, so the line starts with the
                // status.
                long at = J.time(r, "created_at");
                String fee = "";
                // The fee suffix depends on cancel_fee_status: CHARGED shows the amount, WAIVED
                // shows "fee removed", and any other value adds nothing.
                if ("CHARGED".equals(r.optString("cancel_fee_status")))
                    fee = " · fee " + Fmt.jmd(r.optDouble("cancel_fee_jmd"));
                else if ("WAIVED".equals(r.optString("cancel_fee_status")))
                    fee = " · fee removed";
                route.addView(Ui.muted(this, (at > 0 ? when.format(new Date(at)) + " · " : "")
                    + r.optString("status").toLowerCase().replace('_', ' ') + fee));
                row.addView(route, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // The fare shown is the final fare if present, else the agreed fare, else the
                // rider's bid; optInt gives 0 when that last field is also missing.
                int fare = J.has(r, "final_fare_jmd") ? r.optInt("final_fare_jmd")
                    : J.has(r, "agreed_fare_jmd") ? r.optInt("agreed_fare_jmd")
                    : r.optInt("rider_bid_fare_jmd");
                row.addView(Ui.text(this, Fmt.jmd(fare), 16, 0xFF111111, true));
                card.addView(row);
                hist.addView(card);
            }
        });
    }
}
