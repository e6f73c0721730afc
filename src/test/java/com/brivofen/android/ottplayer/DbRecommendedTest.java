/*
 * Checks the most-watched update at login. It must fill the recommended_epg table and leave an
 * alarm that reruns the update service four to six hours later. It then registers EpgProvider,
 * makes the calling uid belong to the launcher package, and reads recommended rows through the
 * content resolver, expecting rows from unlocked channels only.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import com.brivofen.android.ottplayer.databasemodule.DBHelper;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateRecommendedDBService;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;

/** Jobs 8 and 9: the most-watched update at login fills recommended_epg and plans its next run; EpgProvider serves the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class DbRecommendedTest {
    @Test
    public void loginFillsRecommendedSchedulesTheNextRunAndTheProviderServesTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.loggedIn("anna@tv.example", "anna1234");
        // Counts the rows written to recommended_epg directly through the app's database helper.
        try (Cursor c = DBHelper.Companion.getInstance(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM recommended_epg", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) > 0);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Example: a trigger 5 h from now gives 18,000,000 ms / 3,600,000 = 5.0, inside the 4 to 6
        // hour window.
        double hours = (alarm.triggerAtTime - Calendar.getInstance().getTimeInMillis()) / 3_600_000.0;
        assertTrue("next run in " + hours + " h", hours > 4 && hours < 6);
        // The alarm's pending intent must start the recommended update service.
        assertEquals(UpdateRecommendedDBService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        String authority = "com.brivofen.android.ottplayer.elemental.EpgProvider";
        Robolectric.setupContentProvider(EpgProvider.class, authority);
        // Uid 20002 is mapped to the launcher package and set as the caller, so the provider
        // treats the query as the launcher's.
        shadowOf(app.getPackageManager()).setPackagesForUid(20002, "com.brivofen.android.launcher.elemental");
        ShadowBinder.setCallingUid(20002);
        List<String> channels = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + authority + "/recommended_epg"), null, null, null, null)) {
            while (c.moveToNext()) channels.add(c.getString(c.getColumnIndexOrThrow("chan_id")));
        }
        assertFalse(channels.isEmpty());
        // ch9 and ch11 are the locked channels of the test data and must be absent; the channel
        // list is the failure message.
        assertFalse(channels.toString(), channels.contains("ch9") || channels.contains("ch11"));
    }
}
