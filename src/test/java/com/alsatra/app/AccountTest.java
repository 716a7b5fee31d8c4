package com.alsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTest {

    String rider() throws Exception { return signUp("8765550201", "Rita Rider", "RIDER"); }

    void openAccount(String token, String role) {
        open(token, role);
        host.tap("≡");
        assertEquals(AccountActivity.class, host.current().getClass());
    }

    @Test public void profileShowsPhoneRatingAndOwedWallet() throws Exception {
        String t = rider();
        user(t).put("wallet_jmd", -300);
        openAccount(t, "RIDER");
        shows("+18765550201", "Rider · ★ 5.0", "-J$300", "You owe this from a cancelled ride");
    }

    @Test public void idCheckRefusesAOneWordNameThenSends() throws Exception {
        String t = rider();
        openAccount(t, "RIDER");
        shows("ID check: not sent yet");
        host.type("id_name", "Rita");
        host.tap("send_id");
        shows("(toast) Enter your first and last name as on your ID");
        host.type("id_name", "Rita Rider");
        host.tap("dob");
        host.tap("OK");
        host.tap("id_photo");
        host.tap("Choose from my photos");
        host.photo("src/main/res/drawable/ic_launcher.png");
        host.tap("selfie");
        host.tap("Take a photo");
        assertEquals("com.alsatra.app.files", ((Uri) host.external.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        host.photo("src/main/res/mipmap/ic_launcher_round.png");
        shows("✓ ID photo added", "✓ Selfie added");
        host.tap("send_id");
        shows("(toast) Sent for checking", "ID check: being checked");
        JSONObject v = user(t).getJSONObject("verification");
        assertEquals("PENDING", v.getString("status"));
        assertEquals("DRIVERS_LICENCE", v.getString("id_type"));
        assertTrue(v.getBoolean("has_selfie"));
    }

    @Test public void switchToDrivingOpensTheDriverScreen() throws Exception {
        String t = rider();
        openAccount(t, "RIDER");
        host.tap("switch_role");
        assertEquals(DriverActivity.class, host.current().getClass());
        assertEquals("DRIVER", Store.role(ctx()));
        assertEquals("DRIVER", user(t).getString("role"));
    }

    @Test public void tripHistoryShowsRouteStatusFeeAndFare() throws Exception {
        String t = rider(), d = readyDriver(true);
        String id = rideFor(t, "FIXED").getString("id");
        call(d, "POST", "/api/rides/" + id + "/accept", null);
        call(t, "POST", "/api/rides/" + id + "/cancel", J.o("reason", "Changed my plans"));
        openAccount(t, "RIDER");
        shows("Half Way Tree → Downtown", "cancelled · fee J$300", "J$1,500");
    }

    @Test public void deleteAccountNeedsTheWordThenSignsOut() throws Exception {
        String t = rider();
        openAccount(t, "RIDER");
        host.tap("delete_account");
        host.type("delete_confirm", "delete");
        host.tap("Delete");
        assertEquals(LoginActivity.class, host.current().getClass());
        assertNull(Store.token(ctx()));
        assertEquals("Please sign in again.", call(t, "GET", "/api/me", null).getString("error"));
        assertTrue(call(null, "POST", "/api/auth/request-otp", J.o("phone", "8765550201")).getBoolean("new_user"));
    }

    @Test public void driverLogOutGoesOfflineFirst() throws Exception {
        String d = readyDriver(true);
        openAccount(d, "DRIVER");
        host.tap("Log out");
        assertEquals(LoginActivity.class, host.current().getClass());
        assertNull(Store.token(ctx()));
        assertFalse(user(d).getJSONObject("_driver").getBoolean("is_online"));
    }
}
