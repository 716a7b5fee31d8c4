package com.alsatra.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session: token, role and name, kept in SharedPreferences. */
final class Store {
    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("alsatra_session", Context.MODE_PRIVATE);
    }

    static void login(Context c, String token, String role, String name) {
        prefs(c).edit().putString("token", token).putString("role", role).putString("name", name).apply();
    }

    static void logout(Context c) { prefs(c).edit().clear().apply(); }

    /** Null when signed out. */
    static String token(Context c) { return prefs(c).getString("token", null); }
    static String role(Context c) { return prefs(c).getString("role", ""); }
    static String name(Context c) { return prefs(c).getString("name", ""); }
}
