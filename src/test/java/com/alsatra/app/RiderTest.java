/*
 * Drives the rider's side of a trip end to end. Each test signs a rider up, opens the rider screen
 * through the AppTest helpers, acts by host taps, typing and map taps, and checks both the printed
 * screen and the ride objects the in-memory server holds. The driver acts by direct API calls, so
 * a ride can be stepped through offer, match, arrival, start, completion and cancellation while
 * the rider screen follows.
 */
package com.alsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RiderTest extends AppTest {

    String rider() throws Exception { return signUp("8765550501", "Rita Rider", "RIDER"); }

    /** Requests from the phone's position to a tapped drop-off, for J$1,500; returns the ride. */
    JSONObject request(String rider) {
        open(rider, "RIDER");
        host.tapMap(18.0, -76.75);
        host.type("fare", "1500");
        host.tap("request");
        // server.rides keeps insertion order, so its first value is this ride only while the test
        // has created no other.
        return server.rides.values().iterator().next();
    }

    @Test public void requestNeedsADropOffAndAFare() throws Exception {
        open(rider(), "RIDER");
        shows("Where to?", "My location");
        host.tap("request");
        shows("(toast) Tap the map to set your drop-off");
        host.tapMap(18.0, -76.75);
        host.type("fare", "0");
        host.tap("request");
        shows("(toast) Enter the fare you offer");
        assertTrue(server.rides.isEmpty());
        host.tap("pay_WALLET");
        host.type("fare", "1500");
        host.tap("request");
        shows("Finding your driver", "You offered J$1,500", "Waiting for offers");
        JSONObject ride = server.rides.values().iterator().next();
        // The server fills in FLEX_BID when a ride comes without a mode, so this holds whether the
        // app sends the mode or not.
        assertEquals("FLEX_BID", ride.getString("mode"));
        assertEquals("WALLET", ride.getString("payment_method"));
        assertTrue(ride.getBoolean("origin_is_gps"));
        assertEquals(LAT, ride.getJSONObject("origin").getDouble("lat"), 1e-9);
        // The drop-off passed through the map's pixel projection, so it is compared only to within
        // 1e-3 degrees, unlike the exact GPS origin.
        assertEquals(18.0, ride.getJSONObject("dest").getDouble("lat"), 1e-3);
    }

    @Test public void withoutLocationTheRiderIsAskedBeforeAnyPickup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open(rider(), "RIDER");
        shows("AlsaTra uses your location to set your pickup spot", "Tap the map to set it");
    }

    @Test public void driversOfferArrivesAndIsChosen() throws Exception {
        String d = readyDriver(true);
        JSONObject ride = request(rider());
        // Adding 200 to the rider's J$1,500 makes the J$1,700 offer that the rider then sees and
        // agrees to.
        call(d, "POST", "/api/rides/" + ride.getString("id") + "/bids", J.o("add", 200));
        until(() -> host.find("choose") != null);
        shows("Dan Driver", "Toyota Axio 2019 · AB 1234", "J$1,700");
        host.tap("choose");
        shows("Your driver is on the way", "Your PIN", ride.getString("pin"));
        // ride is the server's own object, changed in place when the offer is chosen, so no reload
        // is needed to see MATCHED and the agreed fare.
        assertEquals("MATCHED", ride.getString("status"));
        assertEquals(1700, ride.getInt("agreed_fare_jmd"));
    }

    @Test public void tripShowsPinSharesLocationAndFollowsTheDriverToTheFare() throws Exception {
        String d = readyDriver(true), r = rider();
        // The server lets a driver accept only rides that are not FLEX_BID, so this ride is FIXED.
        String id = rideFor(r, "FIXED").getString("id");
        call(d, "POST", "/api/rides/" + id + "/accept", null);
        open(r, "RIDER");
        JSONObject ride = server.rides.get(id);
        shows("Your driver is on the way", ride.getString("pin"), "Call driver");
        host.tap("share_location");
        assertTrue(ride.getBoolean("rider_share_live_loc"));
        assertEquals(LAT, ride.getJSONObject("rider_location").getDouble("lat"), 1e-9);
        host.tap("SOS");
        shows("The AlsaTra safety desk has your trip and location.", "If you are in danger, call 119.");
        assertEquals(LAT, ride.getJSONArray("_sos").getJSONObject(0).getDouble("lat"), 1e-9);
        host.tap("Close");
        call(d, "POST", "/api/rides/" + id + "/arrived", null);
        until(() -> "Your driver is here".equals(status()));
        call(d, "POST", "/api/rides/" + id + "/start", J.o("pin", ride.getString("pin")));
        until(() -> "On your way".equals(status()));
        // A driver location update sends the rider no socket message, so the screen learns of it
        // only by asking again; six seconds of app time allow that before the marker is checked.
        call(d, "POST", "/api/driver/location", J.o("lat", 18.01, "lng", -76.78));
        host.waitSeconds(6);
        assertTrue(screen().contains("◉ Dan Driver"));
        call(d, "POST", "/api/rides/" + id + "/complete", null);
        until(() -> "You've arrived".equals(status()));
        shows("Pay your driver in cash", "J$1,500");
    }

    String status() { return String.valueOf(((android.widget.TextView) host.find("status")).getText()); }

    @Test public void cancellingIsFreeWhileSearchingAndChargedAfterTheMatch() throws Exception {
        String r = rider();
        request(r);
        host.tap("cancel");
        host.tap("Cancel ride");
        shows("Ride cancelled");
        assertFalse(screen().contains("cancellation fee"));
        String d = readyDriver(true);
        String id = rideFor(r, "FIXED").getString("id");
        call(d, "POST", "/api/rides/" + id + "/accept", null);
        open(r, "RIDER");
        host.tap("cancel");
        host.tap("Cancel ride");
        // A rider's cancel after the match moves CANCEL_FEE (300) from the rider's wallet to the
        // driver's float; the new rider's wallet starts at 0 and so ends at -300.
        shows("A J$300 cancellation fee was charged");
        assertEquals(-300, user(r).getDouble("wallet_jmd"), 0);
    }
}
