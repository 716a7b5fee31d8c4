/*
 * Shows an animated splash while deciding where to send the user. With no stored token it opens
 * sign-in; otherwise it calls /api/me and opens the driver or rider screen based on the returned
 * role. An unauthorized reply clears the session and goes to sign-in. Any other error turns the
 * tagline into the message and adds a retry button that calls route again. A role that is neither
 * DRIVER nor RIDER is logged out with a toast.
 */
package com.alsatra.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Splash screen: animates the brand, then routes to sign-in or to the home
 *  screen for the signed-in account's role. */
public class MainActivity extends Activity {

    /**
     * The tagline view doubles as the status line for error and reconnect messages.
     */
    TextView status;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);

        // Animated branded splash: the logo scales up with an overshoot while
        // the logo, wordmark and tagline fade in.
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(0xFF0B3D2E);

        ImageView nativeLogo = new ImageView(this);
        nativeLogo.setImageResource(R.drawable.ic_alsatra_logo);
        nativeLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nativeLogo.setContentDescription("AlsaTra logo");
        // The starting scale and alpha match the animators' starting values, so the first frame
        // shows no jump.
        nativeLogo.setScaleX(0.72f);
        nativeLogo.setScaleY(0.72f);
        nativeLogo.setAlpha(0f);
        col.addView(nativeLogo, new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 112)));

        TextView name = Ui.text(this, "AlsaTra", 32, 0xFFFFFFFF, true);
        name.setPadding(0, Ui.dp(this, 16), 0, 0);
        name.setAlpha(0f);
        name.setTranslationY(Ui.dp(this, 14));
        col.addView(name);

        status = Ui.text(this, "Jamaica's ride, your price", 15, 0xFFF2B705, false);
        status.setAlpha(0f);
        col.addView(status);
        setContentView(col);
        Ui.fitSystemBars(col); // keep the logo clear of the status bar

        AnimatorSet anim = new AnimatorSet();
        ObjectAnimator lx = ObjectAnimator.ofFloat(nativeLogo, "scaleX", 0.72f, 1f);
        ObjectAnimator ly = ObjectAnimator.ofFloat(nativeLogo, "scaleY", 0.72f, 1f);
        ObjectAnimator la = ObjectAnimator.ofFloat(nativeLogo, "alpha", 0f, 1f);
        // A tension of 1.5 lets the logo grow slightly past full size before settling at 1.
        lx.setInterpolator(new OvershootInterpolator(1.5f));
        ly.setInterpolator(new OvershootInterpolator(1.5f));
        ObjectAnimator na = ObjectAnimator.ofFloat(name, "alpha", 0f, 1f);
        ObjectAnimator nt = ObjectAnimator.ofFloat(name, "translationY", Ui.dp(this, 14), 0f);
        ObjectAnimator sa = ObjectAnimator.ofFloat(status, "alpha", 0f, 1f);
        // The 520 ms duration set on the set applies to all six animators played together.
        anim.setDuration(520);
        anim.playTogether(lx, ly, la, na, nt, sa);
        anim.start();

        // Routing starts at once, in parallel with the animation, so a fast reply can leave the
        // splash before the animation finishes.
        route();
    }

    /** Without a token goes to sign-in; otherwise checks the session with
     *  /api/me and opens the screen for the account's role. */
    void route() {
        if (Store.token(this) == null) { go(LoginActivity.class); return; }
        Api.get(this, "/api/me", (res, err) -> {
            // The session is dropped only for an unauthorized reply; other failures keep the token
            // so a retry can succeed.
            if (err != null && Api.unauthorized(res)) { Store.logout(this); go(LoginActivity.class); return; }
            if (err != null) { offline(err); return; }
            JSONObject u = res.optJSONObject("user");
            String role = u == null ? "" : u.optString("role");
            // Saves the existing token again along with the server's current role and name, so the
            // stored profile follows the server.
            Store.login(this, Store.token(this), role, u != null ? u.optString("name") : "");
            if ("DRIVER".equals(role)) { go(DriverActivity.class); return; }
            if ("RIDER".equals(role)) { go(RiderActivity.class); return; }
            // This branch also catches an empty role, which happens when the reply has no user
            // object.
            Ui.toast(this, "Admin accounts use the website.");
            Store.logout(this);
            go(LoginActivity.class);
        });
    }

    void offline(String message) {
        status.setText(message);
        // The retry button goes into the same column as the status line, just below it.
        LinearLayout col = (LinearLayout) status.getParent();
        Button retry = Ui.primary(this, "Try again");
        retry.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 220), WRAP_CONTENT));
        // The button removes itself before routing again, so a repeated failure adds only one new
        // button.
        retry.setOnClickListener(v -> { col.removeView(retry); status.setText("Connecting..."); route(); });
        col.addView(retry);
    }

    void go(Class<?> c) {
        // Clearing the task keeps the splash out of the back stack, so pressing back on the next
        // screen does not return here.
        startActivity(new Intent(this, c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
