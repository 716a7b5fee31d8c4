/*
 * Checks how the app starts and signs in. The splash screen routes by the kept token and the
 * account's role, and the phone-and-code steps create or log into accounts on the in-memory
 * server.
 */
package com.alsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test public void splashWithoutTokenOpensSignIn() {
        assertEquals(LoginActivity.class, open(null, null).getClass());
        shows("Enter your phone number");
    }

    @Test public void splashOpensTheScreenOfTheAccountsRole() throws Exception {
        // The kept role says RIDER but the account is a driver; the splash follows the server's
        // role and stores it.
        assertEquals(DriverActivity.class, open(signUp("8765550101", "Dan Driver", "DRIVER"), "RIDER").getClass());
        assertEquals("DRIVER", Store.role(ctx()));
        assertEquals(RiderActivity.class, open(signUp("8765550102", "Rita Rider", "RIDER"), "DRIVER").getClass());
    }

    @Test public void splashWithRefusedTokenSignsOut() {
        // The server never issued "expired", so it answers 401 and the app drops the kept token.
        assertEquals(LoginActivity.class, open("expired", "RIDER").getClass());
        assertNull(Store.token(ctx()));
    }

    @Test public void splashOfflineOffersOneRetry() {
        // Nothing listens on port 1 of the loopback address, so every call fails to connect.
        Api.base = "http://127.0.0.1:1";
        open("kept", "RIDER");
        host.tap("Try again");
        String s = screen();
        // Equal first and last positions mean the retry left at most one Try again on screen.
        assertEquals(s, s.indexOf("Try again"), s.lastIndexOf("Try again"));
        assertTrue(s.contains("Can't reach AlsaTra"));
        // Unlike a refused token, an unreachable server leaves the kept sign-in in place.
        assertEquals("kept", Store.token(ctx()));
    }

    @Test public void shortNumberIsRefusedBeforeAnyRequest() {
        open(null, null);
        host.type("phone", "55512");
        host.tap("continue");
        shows("(toast) Enter your phone number");
        assertTrue(server.users.isEmpty() && host.find("code") == null);
    }

    @Test public void newDriverAccount() {
        open(null, null);
        host.type("phone", "876-555-0103");
        host.tap("continue");
        shows("Enter the code", "Sent to +18765550103", "Your code is ");
        host.type("name", "Dan Driver");
        host.tap("role_driver");
        host.tap("verify");
        assertEquals(DriverActivity.class, host.current().getClass());
        shows("Drive with AlsaTra");
        assertEquals("DRIVER", Store.role(ctx()));
        assertEquals("Dan Driver", Store.name(ctx()));
    }

    @Test public void existingAccountLogsIn() throws Exception {
        signUp("8765550104", "Rita Rider", "RIDER");
        open(null, null);
        host.type("phone", "8765550104");
        host.tap("continue");
        assertNull(host.find("name"));
        host.tap("Log in");
        assertEquals(RiderActivity.class, host.current().getClass());
        assertEquals("Rita Rider", Store.name(ctx()));
    }

    @Test public void wrongCodeOrMissingNameKeepsTheCodeStep() {
        open(null, null);
        host.type("phone", "8765550105");
        host.tap("continue");
        host.tap("verify");
        shows("(toast) Enter your name");
        host.type("name", "Rita Rider");
        String code = ((android.widget.EditText) host.find("code")).getText().toString();
        // Picks a code sure to differ from the one the server issued.
        host.type("code", code.equals("000000") ? "111111" : "000000");
        host.tap("verify");
        shows("(toast) That code is not right");
        assertEquals(LoginActivity.class, host.current().getClass());
        assertNull(Store.token(ctx()));
    }
}
