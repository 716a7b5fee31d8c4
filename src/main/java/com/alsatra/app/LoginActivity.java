/*
 * Shows a branded header, with a looping muted video when one is packaged, and runs a two-step
 * sign-in inside the shared body container below it. phoneStep posts the typed number to
 * request-otp. Its reply supplies the phone, the new_user flag and an optional demo_code, and
 * codeStep uses them to rebuild body with a code field, plus name and role fields for new users.
 * The fields phone, newUser and role carry state between the steps, so codeStep only makes sense
 * after a successful request. A successful verify-otp saves token, role and name through
 * Store.login, then restarts at MainActivity in a fresh task.
 */
package com.alsatra.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;

/** Branded intro + two-step sign-in: phone -> 6-digit code -> account. */
public class LoginActivity extends Activity {

    /**
     * Container that each step clears and refills; the header above it is built once in onCreate
     * and never rebuilt.
     */
    LinearLayout body;
    /**
     * Number as the server echoed it, or the typed text if the reply had none; it prefills the
     * field when the user goes back and is sent again with the code.
     */
    String phone;
    /**
     * Taken from the request-otp reply; it decides whether codeStep asks for name and role and
     * whether verify sends them.
     */
    boolean newUser;
    /**
     * Defaults to RIDER, so a new user who never taps a chip signs up as a rider; the chip
     * listeners overwrite it.
     */
    String role = "RIDER";
    /**
     * Stays null unless the raw video resource exists, which is why onResume checks it before
     * restarting.
     */
    VideoView heroVideo;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Scroll container so the brand header + form still fit on small screens and
        // when the keyboard is up. Background stays the brand dark so overscroll
        // reveals dark, not white.
        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the viewport height so short content still fills the
        // screen instead of leaving the scroll background exposed.
        scroll.setFillViewport(true);

        LinearLayout col = Ui.col(this);
        col.setBackgroundColor(0xFFF4F5F5);

        // Brand header with logo + wordmark.
        LinearLayout head = Ui.col(this);
        head.setBackgroundColor(0xFF0B3D2E);
        int hp = Ui.dp(this, 24);
        head.setPadding(hp, Ui.dp(this, 48), hp, Ui.dp(this, 32));

        LinearLayout brand = Ui.row(this);

        ImageView nativeLogo = new ImageView(this);
        nativeLogo.setImageResource(R.drawable.ic_alsatra_logo);
        nativeLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nativeLogo.setContentDescription("AlsaTra logo");
        brand.addView(nativeLogo, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));

        TextView word = Ui.text(this, "AlsaTra", 24, 0xFFFFFFFF, true);
        word.setPadding(Ui.dp(this, 12), 0, 0, 0);
        brand.addView(word);
        head.addView(brand);

        TextView tag = Ui.text(this, "Your ride.\nYour price.", 32, 0xFFFFFFFF, true);
        tag.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 6));
        head.addView(tag);
        head.addView(Ui.text(this, "Name your fare, pick your driver. Cash or AlsaTra Wallet, anywhere in Jamaica.", 15, 0xFFCFE3DA, false));
        // Optional hero video loop from res/raw, muted and looping; hidden if playback fails.
        try {
            // Looking the resource up by name returns 0 when it is not packaged, so the build
            // works with or without the video and the block is skipped in that case.
            int loopId = getResources().getIdentifier("alsatra_hero_loop", "raw", getPackageName());
            if (loopId != 0) {
                FrameLayout hero = new FrameLayout(this);
                GradientDrawable c = new GradientDrawable();
                c.setColor(0xFF041912);
                c.setCornerRadius(Ui.dp(this, 16));
                c.setStroke(Ui.dp(this, 1), 0x88F2B705);
                hero.setBackground(c);
                // Clips the video to the rounded outline of the background so its corners match
                // the frame.
                hero.setClipToOutline(true);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 196));
                lp.topMargin = Ui.dp(this, 18);
                heroVideo = new VideoView(this);
                heroVideo.setVideoURI(Uri.parse(
                        "android.resource://" + getPackageName() + "/" + loopId));
                // Looping, volume and scaling are set on the MediaPlayer handed to the prepared
                // callback, because that player only exists once the video is prepared.
                heroVideo.setOnPreparedListener(mp -> {
                    mp.setLooping(true);
                    mp.setVolume(0f, 0f); // muted
                    mp.setVideoScalingMode(
                            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    heroVideo.start();
                });
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own, and hiding the frame leaves no empty dark box in the header.
                heroVideo.setOnErrorListener((mp, w, x) -> { hero.setVisibility(View.GONE); return true; });
                hero.addView(heroVideo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
                head.addView(hero, lp);
            }
        } catch (Throwable ignored) { /* decorative only */ }
        col.addView(head);

        body = Ui.col(this);
        body.setPadding(hp, hp, hp, hp);
        col.addView(body);
        scroll.addView(col);
        scroll.setBackgroundColor(0xFF0B3D2E); // dark if the user scrolls/overscrolls past the form
        setContentView(scroll);
        Ui.fitSystemBars(scroll); // keep the header clear of the status bar

        // The flow always starts at the phone step; codeStep is reached only from a successful
        // request.
        phoneStep();
    }

    void phoneStep() {
        body.removeAllViews();
        body.addView(Ui.title(this, "Enter your phone number"));
        body.addView(Ui.muted(this, "We'll send you a 6-digit code."));
        // This local shadows the phone field; the field's value, set by an earlier request, is
        // used only to prefill it.
        EditText phone = Ui.input(this, "876-555-1234", InputType.TYPE_CLASS_PHONE);
        phone.setTag("phone");
        if (this.phone != null) phone.setText(this.phone);
        body.addView(phone);

        Button go = Ui.primary(this, "Continue");
        go.setTag("continue");
        body.addView(go);
        go.setOnClickListener(v -> {
            String p = phone.getText().toString().trim();
            // Only length is checked here: "876-555-1234" passes, while a 6-character entry such
            // as "555123" is stopped with a toast and no request is sent.
            if (p.length() < 7) { Ui.toast(this, "Enter your phone number"); return; }
            // The button is disabled while the request is in flight so repeated taps send only one
            // request, and the callback re-enables it on success and error alike.
            Ui.enable(go, false);
            JSONObject req = new JSONObject();
            try { req.put("phone", p); } catch (Exception ignored) {}
            Api.post(this, "/api/auth/request-otp", req, (res, err) -> {
                Ui.enable(go, true);
                if (err != null) { Ui.toast(this, err); return; }
                this.phone = res.optString("phone", p);
                this.newUser = res.optBoolean("new_user");
                // A reply without demo_code yields an empty string, which makes codeStep skip the
                // test banner and leave the code field blank.
                codeStep(res.optString("demo_code", ""));
            });
        });
    }

    void codeStep(String demoCode) {
        body.removeAllViews();
        body.addView(Ui.title(this, "Enter the code"));
        body.addView(Ui.muted(this, "Sent to " + phone));
        if (!demoCode.isEmpty()) {
            TextView demo = Ui.text(this, "Test mode: SMS is not connected yet. Your code is " + demoCode, 14, 0xFF5A4500, false);
            demo.setBackground(Ui.round(this, 0xFFFFF4CC, 10f, 0xFFF0DC8A));
            demo.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            demo.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0f, 10));
            body.addView(demo);
        }
        EditText code = Ui.input(this, "6-digit code", InputType.TYPE_CLASS_NUMBER);
        code.setTag("code");
        code.setTextSize(24);
        code.setLetterSpacing(0.3f);
        if (!demoCode.isEmpty()) code.setText(demoCode);
        body.addView(code);

        // Stays null for returning users; it is copied into a final local below because the click
        // lambda can only capture effectively final variables.
        EditText name = null;
        if (newUser) {
            body.addView(Ui.label(this, "Your name (as on your ID)"));
            name = Ui.input(this, "First and last name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            name.setTag("name");
            body.addView(name);
            body.addView(Ui.label(this, "How will you use AlsaTra?"));
            LinearLayout row = Ui.row(this);
            TextView rider = Ui.chip(this, "I need rides", true);
            TextView driver = Ui.chip(this, "I drive", false);
            rider.setTag("role_rider");
            driver.setTag("role_driver");
            // Each chip sets role and switches both chips' states, so exactly one of the two shows
            // as selected.
            rider.setOnClickListener(v -> { role = "RIDER"; Ui.chipOn(this, rider, true); Ui.chipOn(this, driver, false); });
            driver.setOnClickListener(v -> { role = "DRIVER"; Ui.chipOn(this, rider, false); Ui.chipOn(this, driver, true); });
            row.addView(rider); row.addView(driver);
            body.addView(row);
        }

        // Terms of Use + Privacy link on the sign-in screen.
        TextView terms = Ui.muted(this, "By continuing, you agree to AlsaTra's Terms of Use, Privacy Policy & Legal Disclaimer (ridehail.example/terms).");
        terms.setOnClickListener(v -> {
            // Opens the terms page under the server's base address in an external viewer; a
            // failure to start it, such as no app handling the link, is ignored.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.base + "/terms"))); } catch (Exception ignored) {}
        });
        body.addView(terms);

        Button verify = Ui.primary(this, newUser ? "Create my account" : "Log in");
        verify.setTag("verify");
        body.addView(verify);

        Button back = Ui.ghost(this, "Use a different number");
        // Going back rebuilds the phone step, which prefills the number already stored in the
        // phone field.
        back.setOnClickListener(v -> phoneStep());
        body.addView(back);

        final EditText nameFinal = name;
        verify.setOnClickListener(v -> {
            JSONObject req = new JSONObject();
            try {
                req.put("phone", phone);
                req.put("code", code.getText().toString().trim());
                if (newUser) {
                    String n = nameFinal.getText().toString().trim();
                    // A name under 2 characters is rejected before the button is disabled, so it
                    // stays enabled and no request is sent.
                    if (n.length() < 2) { Ui.toast(this, "Enter your name"); return; }
                    req.put("name", n);
                    req.put("role", role);
                }
            } catch (Exception ignored) {}
            Ui.enable(verify, false);
            Api.post(this, "/api/auth/verify-otp", req, (res, err) -> {
                Ui.enable(verify, true);
                if (err != null) { Ui.toast(this, err); return; }
                JSONObject user = res.optJSONObject("user");
                // A reply with no error but no user object is treated as a failure, and nothing is
                // stored.
                if (user == null) { Ui.toast(this, "Unexpected reply from the server"); return; }
                Store.login(this, res.optString("token"), user.optString("role"), user.optString("name"));
                // Clearing the task removes sign-in from the back stack; MainActivity then checks
                // the new session and routes by role.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            });
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts the loop on return to the screen if it is not playing; errors are ignored
        // because the video is decorative.
        try { if (heroVideo != null && !heroVideo.isPlaying()) heroVideo.start(); } catch (Throwable ignored) {}
    }
}
