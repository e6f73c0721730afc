package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.start.BackendStandIn;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 4: a login moves the progress bar through the EPG update to the TV; the user name is prefilled next time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class LoginToTvTest {

    @Test
    public void loginMovesTheProgressBarToTheTvAndPrefillsTheUserNameNextTime() throws Exception {
        Host host = TestApp.atLogin();
        ProgressBar bar = (ProgressBar) host.find("loading_progress");
        host.perform("text login_view_username anna@tv.example");
        host.perform("text login_view_password anna1234");
        host.find("login_view_login_button").performClick();
        Set<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 200 && !(host.foreground() instanceof MainActivity); i++) {
            host.settle(0);
            seen.add(bar.getProgress());
        }
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals(100, bar.getProgress());
        assertTrue(seen.toString(), seen.stream().anyMatch(p -> p > 0 && p < 100));
        // the token's end is reckoned on the server's clock from its lifetime (the stand-in's: one day)
        long left = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0) - ServerTimeHelper.getCurrentTime();
        assertTrue(String.valueOf(left), Math.abs(left - 86_400_000L) < 60_000);
        // the login's and the EPG update's schedulers are shut down once done: no thread stays waiting on one
        for (int i = 0; i < 20 && schedulerThreads() > 0; i++) Thread.sleep(100);
        assertEquals(0, schedulerThreads());

        Host next = new Host(RuntimeEnvironment.getApplication());
        next.launch(BackendStandIn.url());
        next.settle(1500);
        assertEquals(LoginActivity.class, next.foreground().getClass());
        assertEquals("anna@tv.example", ((TextView) next.find("login_view_username")).getText().toString());
    }

    /** The app's scheduler threads (default-named pool threads) waiting for work. */
    private static long schedulerThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("pool-")
            && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }
}
