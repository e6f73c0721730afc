/*
 * Tests the database rules beneath the EPG update and EpgProvider, writing rows straight through
 * DBManager without logging in. One test covers which expired programmes are deleted. Another
 * covers when a failed update still counts as finished, which depends on how much of the coming
 * schedule is cached. The third covers which recommended rows and config the provider serves, and
 * to whom. Writes go to a database thread, so the tests call getSortedEpgsAsc on an empty list and
 * wait for it to return before reading.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteAccessPermException;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.start.Host;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/** The rules the EPG update and EpgProvider rest on, on the app's own database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class DbRulesTest {
    private static final String AUTHORITY = "com.brivofen.android.ottplayer.elemental.EpgProvider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBManager db = DBManager.Companion.getInstance(app);
    /**
     * Server time in seconds, fixed when the test instance is built and shared by every row the
     * helpers create.
     */
    private final long now = ServerTimeHelper.getCurrentTimeInSeconds();

    @Test
    public void expiredEpgsAreDeletedByValidNotByStop() {
        // Ended an hour ago but still in catch-up, and ended with its catch-up gone.
        db.updateEPGs(Arrays.asList(epg("rx", now - 7200, now - 3600, now + 3600), epg("rx", now - 3600, now - 1800, now - 1)), null);
        db.deleteExpiredEpgs(now);
        // Reads from time 0 so that programmes already ended stay in the result.
        List<EpgDbModel> left = db.getSortedEpgsAsc(Collections.singletonList("rx"), 0).get("rx");
        assertEquals(1, left.size());
        assertEquals(now - 7200, left.get(0).getStart());
    }

    @Test
    public void failedUpdateFinishesOnlyWhenCachedProgrammesCoverSixHours() {
        // r7h has programmes through now + 7 h, which covers six hours; r1h covers only one.
        db.updateEPGs(Arrays.asList(epg("r7h", now, now + 7 * 3600, now + 8 * 3600), epg("r1h", now, now + 3600, now + 7200)), null);
        // A failure counts as finished only if every listed channel covers six hours: r7h alone
        // passes, adding r1h fails, and an empty set fails.
        assertTrue(finishesAfterError("r7h"));
        assertFalse(finishesAfterError("r7h", "r1h"));
        assertFalse(finishesAfterError());
    }

    @Test
    public void providerServesRecommendedOfVisibleUnlockedChannelsAndConfigToTheLauncherOnly() {
        // pa is visible and unlocked, pb is hidden and pc is locked; only pa's two recommended
        // rows may be served.
        db.updateChannels(Arrays.asList(channel("pa", true, false), channel("pb", false, false), channel("pc", true, true)));
        db.replaceRecommendedEpgs(Arrays.asList(epg("pa", now - 4000, now, now), epg("pb", now - 3000, now, now),
            epg("pc", now - 2000, now, now), epg("pa", now - 1000, now, now)));
        db.updateConfig(new ConfigDbModel("http://base.example/", 1, "tv.example", null));
        db.getSortedEpgsAsc(Collections.<String>emptyList(), 0); // waits for the writes
        Robolectric.setupContentProvider(EpgProvider.class, AUTHORITY);
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, "com.brivofen.android.launcher.elemental");
        ShadowBinder.setCallingUid(20001);
        List<String> channels = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/recommended_epg"), null, null, null, null)) {
            while (c.moveToNext()) channels.add(c.getString(c.getColumnIndexOrThrow("chan_id")));
        }
        assertEquals(Arrays.asList("pa", "pa"), channels);
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/config"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("http://base.example/", c.getString(c.getColumnIndexOrThrow("base_url")));
        }
        // Switching back to the app's own uid, which is not mapped to the launcher, must make the
        // provider refuse the query with SQLiteAccessPermException.
        ShadowBinder.setCallingUid(Process.myUid());
        try {
            app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/config"), null, null, null, null);
            fail("another caller was served");
        } catch (SQLiteAccessPermException expected) {
        }
    }

    /** Runs the EPG update's error branch: postFinish records the update time, postFailure does not. */
    private boolean finishesAfterError(String... channelIds) {
        // Each call builds a new service instance.
        UpdateEPGDbService service = Robolectric.buildService(UpdateEPGDbService.class).create().get();
        // Resets the stored time to 0, so a nonzero value afterwards can only come from this
        // call's finish path.
        UpdateDbManager.INSTANCE.setLastUpdate(0);
        Set<String> ids = new HashSet<>(Arrays.asList(channelIds));
        service.onError$ottplayer_app(ids, null);
        db.getSortedEpgsAsc(Collections.<String>emptyList(), 0); // returns once the database thread is done
        // Runs whatever the service posted to the main thread before the stored time is read.
        shadowOf(Looper.getMainLooper()).idle();
        return UpdateDbManager.INSTANCE.getLastUpdate() != 0;
    }

    private static ChannelDbModel channel(String id, boolean visible, boolean locked) {
        // Channel with the same id and name; its last two arguments are the visible and locked
        // flags.
        return new ChannelDbModel(id, id, null, "", null, null, "", "", "", "", "", 1, visible, locked);
    }

    private static EpgDbModel epg(String channelId, long start, long stop, long valid) {
        // Programme titled "t" plus its start, with stop, start, channel and valid set and the
        // rest null.
        return new EpgDbModel(stop, null, "t" + start, start, channelId, channelId, null, valid, null, null, null, null,
            null, null, null, null, null, null, null, null);
    }
}
