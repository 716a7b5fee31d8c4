package com.alsatra.app;

import java.util.Locale;

/** Display text for money, distances, times and the server's codes. */
final class Fmt {
    private Fmt() {}

    /** The ID types AccountActivity offers, in chip order. */
    static final String[] ID_KEYS = { "DRIVERS_LICENCE", "PASSPORT", "NATIONAL_ID", "MINOR_NO_ID" };

    /** Whole Jamaican dollars: 1500 gives "J$1,500", -300 gives "-J$300". */
    static String jmd(double v) { return (v < 0 ? "-" : "") + String.format(Locale.US, "J$%,.0f", Math.abs(v)); }

    static String usd(double v) { return String.format(Locale.US, "US$%.2f", v); }

    /** A rating of 0 means none yet. */
    static String stars(double r) { return r > 0 ? String.format(Locale.US, "★ %.1f", r) : "★ new"; }

    static String km(double v) { return String.format(Locale.US, "%.1f km", v); }

    static String min(double v) { return Math.round(v) + " min"; }

    /** Seconds as m:ss, e.g. 125 gives "2:05". */
    static String mmss(long s) { return String.format(Locale.US, "%d:%02d", s / 60, s % 60); }

    static String navArrow(String maneuver) {
        String m = maneuver == null ? "" : maneuver;
        if (m.contains("arrive")) return "🏁";
        if (m.contains("uturn")) return "↩️";
        if (m.contains("left")) return "⬅️";
        if (m.contains("right")) return "➡️";
        return "⬆️";
    }

    static String payment(String method) {
        if ("JMD_CASH".equals(method)) return "Cash";
        if ("WALLET".equals(method)) return "AlsaTra Wallet";
        return method;
    }

    static String classLabel(String c) {
        switch (c) {
            case "TownSaver": return "Saver";
            case "TownComfort": return "Comfort";
            case "TownPPV": return "Red plate (PPV)";
            case "TownXL": return "XL (6 seats)";
            default: return c;
        }
    }

    /** The driver's trip header for a ride status. */
    static String driverStatus(String s) {
        switch (s) {
            case "MATCHED": return "Head to the pickup";
            case "ARRIVED": return "Waiting for the rider";
            case "IN_PROGRESS": return "Trip in progress";
            case "COMPLETED": return "Trip complete";
            case "CANCELLED": return "Trip cancelled";
            case "NO_DRIVER": return "Request expired";
            default: return "Waiting for the rider to choose";
        }
    }

    static String verification(String s) {
        switch (s) {
            case "PENDING": return "being checked";
            case "VERIFIED": return "verified";
            case "REJECTED": return "not approved";
            default: return "not sent yet";
        }
    }

    static String idType(String k) {
        switch (k) {
            case "DRIVERS_LICENCE": return "Driver's licence";
            case "PASSPORT": return "Passport";
            case "NATIONAL_ID": return "National ID";
            case "MINOR_NO_ID": return "Under 18, no ID";
            default: return k;
        }
    }
}
