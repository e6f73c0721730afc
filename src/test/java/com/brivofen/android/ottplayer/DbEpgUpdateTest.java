/*
 * Checks the EPG database update twice. It runs once through login and once as a repeat started
 * directly, with a subscriber on the default EventBus recording progress values and outcome
 * markers in arrival order. After login it checks programmes and the lock flag of a channel in the
 * database. It then checks that a repeat run reports only its first progress step and leaves the
 * stored update time unchanged.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 7: the EPG update at login fills the database, posting progress then finished; an unchanged run skips. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class DbEpgUpdateTest {
    /**
     * Records each event in arrival order: progress as its integer, and completion or failure as a
     * marker string. The list is synchronized so that appends from whatever thread posts are kept.
     */
    public static class Events {
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        @Subscribe public void onProgress(DbUpdateProgressEvent e) { seen.add(e.getProgress()); }
        @Subscribe public void onFinished(DbUpdateFinishedEvent e) { seen.add("finished"); }
        @Subscribe public void onFailed(DbUpdateFailedEvent e) { seen.add("failed"); }
    }

    @Test
    public void loginFillsChannelsAndProgrammesWithProgressThenFinishedAndAnUnchangedRunSkips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Events events = new Events();
        // Registered before login so that the login run's events are caught; unregistered in
        // finally so a failing assertion does not leave it on the shared default bus.
        EventBus.getDefault().register(events);
        try {
            Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
            assertEquals(MainActivity.class, host.foreground().getClass());
            // A full run posts progress 10, 45, 45 and then finished.
            assertEquals(Arrays.asList(10, 45, 45, "finished"), new ArrayList<>(events.seen));
            DBManager db = DBManager.Companion.getInstance(app);
            long now = ServerTimeHelper.getCurrentTimeInSeconds();
            // Programmes of ch1 read from now onward must exist, so the update stored current or
            // future entries.
            assertFalse(db.getSortedEpgsAsc(Collections.singletonList("ch1"), now).get("ch1").isEmpty());
            // A one-element array holds the callback's result, since the lambda can only capture
            // effectively final locals; the settle gives the callback time to run.
            ChannelDbModel[] ch9 = new ChannelDbModel[1];
            db.getChannel("ch9", c -> { ch9[0] = c; return Unit.INSTANCE; });
            host.settle(300);
            assertEquals(true, ch9[0].isLocked());

            long stored = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("last_epg_update_key", 0);
            events.seen.clear();
            // Starts the update again with event posting on; with nothing changed it must post
            // only 10 then finished and leave the stored update time as it was.
            app.startService(new Intent(app, UpdateEPGDbService.class).putExtra("PostEvents", true));
            host.settle(1500);
            assertEquals(Arrays.asList(10, "finished"), new ArrayList<>(events.seen));
            assertEquals(stored, app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("last_epg_update_key", 0));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }
}
