/*
 * Robolectric tests of the auto-login's token check and of the session-limit and
 * subscription-inactive screens. The token check is reached by reflection on LoginActivity, with a
 * token from a real login call or a made-up one. Each screen is left through try_again or
 * switch_account, and the test checks which username the login screen then shows: the stored last
 * one, or empty.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.widget.TextView;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 5 and 6: the token check of the auto-login and the session-limit and subscription-inactive
 * screens. Stored tokens are not kept here (the secured preferences' cipher is not available), so
 * the token check is entered where the auto-login enters it, with a token from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class SessionTest {

    /** What LoginActivity.startLoginOrAutologin does with a stored token that has hours left. */
    private static void autoLoginWithToken(Host host, String token) throws Exception {
        // checkForValidToken is private, so it is found by name and parameter types and opened for
        // the call.
        Method check = LoginActivity.class.getDeclaredMethod("checkForValidToken", String.class, long.class);
        check.setAccessible(true);
        // The expiry passed is 86 400 000 ms, one day, after now.
        check.invoke(host.foreground(), token, System.currentTimeMillis() + 86_400_000L);
        // The settle lets the server's answer to the token arrive.
        host.settle(1500);
    }

    private static String userName(Host host) {
        return ((TextView) host.find("login_view_username")).getText().toString();
    }

    @Test
    public void rejectedTokenFallsBackToCredentialLogin() throws Exception {
        Host host = TestApp.atLogin();
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        // A stored expiry that the rejection must remove, as checked below.
        prefs.edit().putLong("token_expire_time", 123L).commit();
        Object login = host.foreground();
        autoLoginWithToken(host, "no-such-token");
        // The same login activity stays in front, with no dialog and no login data kept.
        assertSame(login, host.foreground());
        assertNull(host.dialog());
        assertFalse(prefs.contains("token_expire_time"));
        assertNull(AuthenticationManager.getInstance().getLoginData());
    }

    @Test
    public void sessionLimitScreenLeadsBackToLogin() throws Exception {
        Host host = TestApp.atLogin();
        // The stored last username is what try_again must bring back.
        SharedPreferencesHelper.getAppPrefs().edit().putString("lastUsername", "ben@tv.example").commit();
        // The token of an account over its session limit leads to the session-limit screen.
        autoLoginWithToken(host, BackendRestClientTest.login("limit@tv.example", "limit1234"));
        assertEquals(SessionLimitExceededActivity.class, host.foreground().getClass());
        host.perform("click try_again");
        host.settle(1500);
        assertEquals(LoginActivity.class, host.foreground().getClass());
        // The extra's default of true means a missing extra fails too; try_again must ask for no
        // token reuse.
        assertFalse(host.foreground().getIntent().getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN", true));
        assertEquals("ben@tv.example", userName(host));

        autoLoginWithToken(host, BackendRestClientTest.login("limit@tv.example", "limit1234"));
        assertEquals(SessionLimitExceededActivity.class, host.foreground().getClass());
        // switch_account also returns to login, but with the username field empty.
        host.perform("click switch_account");
        host.settle(1500);
        assertEquals(LoginActivity.class, host.foreground().getClass());
        assertEquals("", userName(host));
    }

    @Test
    public void inactiveSubscriptionOpensItsScreenWhichLeadsBackToLogin() throws Exception {
        Host host = TestApp.atLogin();
        SharedPreferencesHelper.getAppPrefs().edit().putString("lastUsername", "ben@tv.example").commit();
        // The same login is made for each button; only try_again keeps the stored username.
        for (String button : new String[] {"try_again", "switch_account"}) {
            host.perform("text login_view_username inactive@tv.example");
            host.perform("text login_view_password inactive1234");
            host.perform("click login_view_login_button");
            host.settle(1500);
            assertEquals(SubscriptionInactiveActivity.class, host.foreground().getClass());
            assertNull(host.dialog());
            host.perform("click " + button);
            host.settle(2000);
            assertEquals(LoginActivity.class, host.foreground().getClass());
            assertEquals(button.equals("try_again") ? "ben@tv.example" : "", userName(host));
        }
    }
}
