/*
 * Drives a login through the login screen, then checks what Robolectric's ShadowLog captured under
 * each Firebase tag: the crash user id, an analytics event, and a started and stopped
 * loading-screen trace. It also checks that AppCenter was configured and that Distribute fetched
 * the latest release details. AppCenter and Distribute are aimed at a local port-9 address before
 * the login starts. The @After method clears AppCenter, Distribute and the channel list because
 * all three live for the whole JVM, and later tests need them as a new process would have them.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 21: analytics, traces and the crash user id reach the Firebase stand-in; AppCenter starts with the config's app id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class AnalyticsLoginTest {

    /**
     * Keeps only the message text of each entry captured under the tag, so the asserts below can
     * match exact strings with contains.
     */
    private static List<String> logs(String tag) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) texts.add(item.msg);
        return texts;
    }

    /** AppCenter and the channels are process-wide: later tests in this JVM start without them, as a fresh process would. */
    @After
    public void forgetAppCenter() throws Exception {
        // Drops the VERBOSE level the test turned on back to ASSERT.
        AppCenter.setLogLevel(Log.ASSERT);
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
        // unsetInstance is not public, so it is reached by reflection and invoked with a null
        // receiver as a static method on both classes; if either class lacks it, getDeclaredMethod
        // throws and the teardown fails.
        for (Class<?> type : new Class<?>[] {AppCenter.class, Distribute.class}) {
            Method unset = type.getDeclaredMethod("unsetInstance");
            unset.setAccessible(true);
            unset.invoke(null);
        }
    }

    @Test
    public void loginReportsUserEventsAndTracesAndChecksForUpdates() throws Exception {
        // VERBOSE lets AppCenter's lower-level log lines be written, so the Distribute line
        // checked at the end can be read back from ShadowLog.
        AppCenter.setLogLevel(Log.VERBOSE);
        AppCenter.setLogUrl("http://127.0.0.1:9"); // nothing leaves this machine
        Distribute.setApiUrl("http://127.0.0.1:9");
        Host host = TestApp.atLogin();
        // The app id is stored before the login so it is already there when the app starts
        // AppCenter; commit writes synchronously, where apply would not.
        SharedPreferencesHelper.getAppPrefs().edit().putString("hockey_app_id", "0123456789abcdef0123456789ABCDEF").commit();
        host.perform("text login_view_username anna@tv.example");
        host.perform("text login_view_password anna1234");
        host.perform("click login_view_login_button");
        // Six seconds of settling lets the login request, the loading screen and the switch to
        // MainActivity finish before anything is checked.
        host.settle(6000);
        assertEquals(MainActivity.class, host.foreground().getClass());

        assertTrue(logs("FirebaseCrashlytics").contains("user id: anna@tv.example"));
        // The message argument prints every FirebaseAnalytics line when the event is missing.
        assertTrue(logs("FirebaseAnalytics").toString(), logs("FirebaseAnalytics").contains("event: getMostWatchedShows"));
        assertTrue(logs("FirebasePerformance").contains("trace started: Loading Screen"));
        // Only the prefix is matched because the stopped line carries more text after the trace
        // name.
        assertTrue(logs("FirebasePerformance").stream().anyMatch(m -> m.startsWith("trace stopped: Loading Screen")));
        assertTrue(AppCenter.isConfigured());
        // Automatic checks are off, so this is the app's own check.
        assertTrue(logs("AppCenterDistribute").contains("Get latest release details..."));
    }
}
