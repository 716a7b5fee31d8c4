package com.alsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DriverTest extends AppTest {

    JSONObject profile(String token) throws Exception { return user(token).getJSONObject("_driver"); }

    @Test public void onboardingRefusesABadTrnThenGoesForReview() throws Exception {
        String d = signUp("8765550301", "Dan Driver", "DRIVER");
        open(d, "DRIVER");
        host.type("123456789", "12345");
        host.tap("Submit for review");
        shows("(toast) TRN must be 9 digits");
        host.type("123456789", "123456789");
        host.type("e.g. DL1234567", "DL1234567");
        host.type("AB 4821 or PP 4821", "AB 4821");
        host.type("Toyota Axio 2019", "Toyota Axio 2019");
        for (int i = 0; i < 4; i++) { host.tap("Choose date"); host.tap("OK"); }
        host.tap("Submit for review");
        shows("Documents being checked", "Toyota Axio 2019 · AB 4821");
        assertEquals("PENDING", profile(d).getString("status"));
        assertEquals("TIER_PRIVATE_LEASE", profile(d).getString("tier"));
    }

    @Test public void unpaidSubscriptionKeepsOfflineAndTakesADeposit() throws Exception {
        String d = readyDriver(false);
        user(d).remove("_sub_until");
        open(d, "DRIVER");
        shows("Pay your subscription to go online", "Card payments are not connected yet");
        assertFalse(host.find("online_toggle").isEnabled());
        host.type("deposit_ref", "DEP-2291");
        host.tap("deposit_send");
        shows("(toast) Sent. AlsaTra will confirm your deposit.", "Deposit DEP-2291 (US$29.99) sent");
        assertFalse(host.find("online_toggle").isEnabled());
        assertEquals("PENDING", user(d).getJSONArray("_payments").getJSONObject(0).getString("status"));
    }

    @Test public void goingOnlineSharesLocationAndListsRequests() throws Exception {
        String d = readyDriver(false);
        open(d, "DRIVER");
        host.tap("online_toggle");
        shows("You're online", "No requests near you right now");
        assertTrue(profile(d).getBoolean("is_online"));
        assertTrue(host.services.containsKey(DriverLocationService.class.getName()));
        rideFor(signUp("8765550302", "Rita Rider", "RIDER"), "FLEX_BID");
        until(() -> host.find("request_card") != null);
        shows("1 request near you", "Rita Rider", "Half Way Tree", "Rider's offer", "J$1,500");
    }

    @Test public void acceptsAFixedPriceRide() throws Exception {
        String d = readyDriver(true);
        String id = rideFor(signUp("8765550303", "Rita Rider", "RIDER"), "FIXED").getString("id");
        open(d, "DRIVER");
        shows("Price");
        host.tap("accept_request");
        shows("Head to the pickup", "Rita Rider", "Call rider", "I've arrived");
        assertEquals("MATCHED", server.rides.get(id).getString("status"));
    }

    @Test public void counterOffersOnARiderPricedRide() throws Exception {
        String d = readyDriver(true);
        String id = rideFor(signUp("8765550304", "Rita Rider", "RIDER"), "FLEX_BID").getString("id");
        open(d, "DRIVER");
        host.tap("counter_200");
        shows("(toast) Offer sent", "You offered J$1,700");
        assertEquals(1700, server.rides.get(id).getJSONArray("_bids").getJSONObject(0).getInt("offered_fare_jmd"));
    }

    @Test public void riderChoosingThisDriverOpensTheTripBySocket() throws Exception {
        String d = readyDriver(true), r = signUp("8765550305", "Rita Rider", "RIDER");
        String id = rideFor(r, "FLEX_BID").getString("id");
        call(d, "POST", "/api/rides/" + id + "/bids", J.o("add", 0));
        open(d, "DRIVER");
        String bid = call(r, "GET", "/api/rides/" + id, null).getJSONArray("bids").getJSONObject(0).getString("id");
        call(r, "POST", "/api/rides/" + id + "/bids/" + bid + "/choose", null);
        until(() -> host.find("arrived") != null);
        shows("(toast) The rider chose you!", "Head to the pickup");
    }

    @Test public void tripRunsThroughPinStopAndCashDueWithWaitingAndOwedFee() throws Exception {
        String d = readyDriver(true), r = signUp("8765550306", "Rita Rider", "RIDER");
        JSONArray stops = new JSONArray().put(J.o("lat", 18.03, "lng", -76.76, "address", "Papine Square", "wait_min", 2));
        String id = rideFor(r, "FIXED", "stops", stops).getString("id");
        call(d, "POST", "/api/rides/" + id + "/accept", null);
        user(r).put("wallet_jmd", -300);
        open(d, "DRIVER");
        host.tap("arrived");
        shows("Waiting for the rider", "First 5 min free, then J$40 a minute");
        JSONObject ride = server.rides.get(id);
        ride.put("arrived_at", java.time.Instant.now().minusSeconds(8 * 60).toString());
        host.type("pin", ride.getString("pin").equals("0000") ? "1111" : "0000");
        host.tap("start");
        shows("(toast) Wrong PIN");
        host.type("pin", ride.getString("pin"));
        host.tap("start");
        shows("Next: stop 1 of 1, Papine Square (2 min booked)");
        host.tap("stop_arrive");
        shows("At stop 1: Papine Square");
        ride.put("stop_arrived_at", java.time.Instant.now().minusSeconds(5 * 60).toString());
        host.tap("stop_depart");
        shows("(toast) J$210 extra waiting added");
        host.tap("complete");
        host.tap("Complete trip");
        // 1500 agreed + 3 paid pickup minutes at 40 + 3 stop minutes at 70, plus the 300 the rider owed.
        shows("Collect cash", "J$2,130", "Includes J$300 the rider owed", "◉ Stop 1");
        assertEquals(-300, profile(d).getDouble("float_jmd"), 0);
        assertEquals(0, user(r).getDouble("wallet_jmd"), 0);
        host.tap("Back to requests");
        String s = screen();
        assertTrue(s, s.contains("You're online") && !s.contains("◉ Stop 1"));
    }

    @Test public void noShowCancelChargesAFeeTheDriverCanRemove() throws Exception {
        String d = readyDriver(true), r = signUp("8765550307", "Rita Rider", "RIDER");
        String id = rideFor(r, "FIXED").getString("id");
        call(d, "POST", "/api/rides/" + id + "/accept", null);
        call(d, "POST", "/api/rides/" + id + "/arrived", null);
        open(d, "DRIVER");
        host.tap("cancel");
        host.tap("Cancel ride");
        shows("The rider paid a J$300 cancellation fee");
        assertEquals(-300, user(r).getDouble("wallet_jmd"), 0);
        host.tap("waive_fee");
        host.tap("Remove fee");
        shows("You removed the J$300 fee.");
        assertEquals(0, user(r).getDouble("wallet_jmd"), 0);
        assertEquals(0, profile(d).getDouble("float_jmd"), 0);
    }

    @Test public void roadAlertIsPostedAtTheFixAndConfirmed() throws Exception {
        open(readyDriver(false), "DRIVER");
        host.tap("⚠️");
        host.tap("🚓 Police Check");
        host.type("Optional details (e.g. left lane blocked)", "Checkpoint by the square");
        host.tap("Post Alert");
        shows("(toast) 🚓 Police Check shared live!");
        JSONObject report = server.reports.get(0);
        assertEquals("POLICE", report.getString("category"));
        assertEquals(LAT, report.getDouble("lat"), 1e-9);
        host.tap("🚓 Police Check");
        shows("Checkpoint by the square", "Reported by Dan Driver");
        host.tap("👍 Still there");
        shows("(toast) Confirmed — thanks!");
        assertEquals(2, report.getInt("confirmations"));
    }

    @Test public void voiceCommandBecomesARoadReport() throws Exception {
        open(readyDriver(false), "DRIVER");
        host.tap("🎙️");
        host.say("report police checkpoint ahead");
        shows("(toast) Reported police. Thanks!");
        assertEquals("POLICE", server.reports.get(0).getString("category"));
        assertEquals("report police checkpoint ahead", server.reports.get(0).getString("note"));
    }

    @Test public void locationServicePostsFixesAndNotifiesOfWaitingRequests() throws Exception {
        String d = readyDriver(true);
        Store.login(ctx(), d, "DRIVER", "Dan Driver");
        rideFor(signUp("8765550308", "Rita Rider", "RIDER"), "FLEX_BID");
        Robolectric.buildService(DriverLocationService.class).create();
        host.gps(18.02, -76.79);
        host.settle();
        assertEquals(18.02, profile(d).getDouble("_lat"), 1e-9);
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(8));
        assertEquals("New ride request near you", shadowOf(shadowOf(nm).getNotification(8)).getContentTitle());
    }
}
