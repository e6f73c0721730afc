package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.start.BackendStandIn;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the start (welcome screen, exit) and the config download with its failure branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class StartFlowTest {

    /**
     * Reads through the app's own helper, so the tests see the store that base_url is read from.
     */
    private static SharedPreferences prefs() {
        return SharedPreferencesHelper.getAppPrefs();
    }

    @Test
    public void welcomeOnFirstOpenOnlyAndBackThereClosesEveryActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host first = new Host(app);
        // No is_first_open is set before this first launch, so the launcher leads to the welcome
        // screen.
        first.launch(BackendStandIn.url());
        assertEquals(WelcomeActivity.class, first.foreground().getClass());
        // A key action sends DOWN, settles 50 ms, sends UP, then settles 300 ms before the
        // foreground is checked.
        first.perform("key KEYCODE_BACK");
        // the LoginActivity under the welcome screen finishes only through kill_app_broadcast
        assertNull(first.foreground());

        // A second Host on the same application finds the preferences left by the first run, so
        // the welcome screen is skipped; the 1.5 s settle gives background threads real time
        // before the login button is checked.
        Host second = new Host(app);
        second.launch(BackendStandIn.url());
        second.settle(1500);
        assertEquals(LoginActivity.class, second.foreground().getClass());
        assertTrue(second.find("login_view_login_button").isEnabled());
    }

    @Test
    public void configGivesTheBaseUrlAndTheServerTime() throws Exception {
        // A one-day offset set first shows that the config's server time replaced it rather than
        // left it.
        ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        TestApp.atLogin();
        assertEquals(BackendStandIn.url() + "/v1/", prefs().getString("base_url", null));
        // the stand-in's clock is this machine's: the day's offset set above is replaced
        assertTrue(Math.abs(ServerTimeHelper.getCurrentTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void serverTimeHelperKeepsTheServersOffset() {
        long hour = TimeUnit.HOURS.toMillis(1);
        try {
            // With the server an hour behind, behind should be about 3,600,000 ms, within 1 s.
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() - hour);
            long behind = System.currentTimeMillis() - ServerTimeHelper.getCurrentTime();
            assertTrue(String.valueOf(behind), Math.abs(behind - hour) < 1000);
            // The seconds value times 1000 may trail the milliseconds by up to a second of
            // truncation plus the time between the calls, hence 2 s.
            assertTrue(Math.abs(ServerTimeHelper.getCurrentTimeInSeconds() * 1000 - ServerTimeHelper.getCurrentTime()) < 2000);
            long formatted = ServerTimeHelper.getCurrentTime(new SimpleDateFormat("HH:mm"));
            assertTrue(Math.abs(ServerTimeHelper.getCurrentTime() - formatted) < 1000);
        } finally {
            // Resets the offset to zero so later tests in this JVM do not start an hour behind.
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis());
        }
    }

    @Test
    public void noNetworkWithinSixtySecondsShowsTheNoInternetDialog() {
        // is_first_open false, as for a returning user, so the welcome screen does not come into
        // it.
        prefs().edit().putBoolean("is_first_open", false).commit();
        // no host: nothing announces a network
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // 59 s of device time is still inside the 60 s wait; the next 2 s cross it.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No internet connection", shadowOf(dialog).getMessage().toString());
        // Pressing OK is expected to finish LoginActivity once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void noBaseUrlShowsAToastAndExits() throws Exception {
        // An answer that is no config gives no base URL, as the config server out of reach does after
        // its 60 s of retries; none is stored from before either.
        noConfigAt("/stream/ch1.m3u8");
    }

    @Test
    public void anErrorStatusWithAJsonBodyIsNoConfigEither() throws Exception {
        noConfigAt("/v1/android/none");  // the stand-in's 404 {"subcode":404,"description":"Not found..."}
    }

    private static void noConfigAt(String path) throws Exception {
        prefs().edit().putBoolean("is_first_open", false)
            .putString("config_url", BackendStandIn.url() + path).commit();
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.launch(null);
        host.settle(1500);
        assertNull(host.foreground());
        assertTrue(ShadowToast.showedToast("No internet connection"));
    }
}
