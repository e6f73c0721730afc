/*
 * Robolectric tests of the reminder rules: conflict and replace, a due reminder announced once,
 * and snooze. They call ReminderHelper directly against the app's database and clock, with a
 * handler that records announced titles instead of a dialog. setUp empties the reminder table,
 * stops any reminder task and registers the handler; tearDown undoes both. Because the database
 * answers on its own thread, each call is followed by advance, which also moves the server time
 * and the main looper.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.databasemodule.DBHelper;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.reminder.IReminderHandler;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.start.Host;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Conflict and replace, a due reminder announced once, and snooze, on the app's own database and clock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ReminderRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBManager db = DBManager.Companion.getInstance(app);
    /**
     * Taken when the instance is built; JUnit builds a new instance for each test, so each test
     * has its own now.
     */
    private final long now = ServerTimeHelper.getCurrentTimeInSeconds();
    private final List<String> announced = new ArrayList<>();
    /**
     * Records only the title; minutesToStart is ignored.
     */
    private final IReminderHandler handler = (reminder, minutesToStart) -> announced.add(reminder.getTitle());

    @Before
    public void setUp() {
        // Empties reminder_schedule so rows left by other tests neither conflict nor get
        // announced.
        DBHelper.Companion.getInstance(app).getWritableDatabase().delete("reminder_schedule", null, null);
        // The old task is released before the handler is registered, so the test starts from a
        // fresh one.
        ReminderHelper.INSTANCE.releaseReminderTask();
        ReminderHelper.INSTANCE.registerAlarmHandler(handler);
    }

    @After
    public void tearDown() {
        ReminderHelper.INSTANCE.unRegisterLastAlarmHandler();
        ReminderHelper.INSTANCE.releaseReminderTask();
    }

    @Test
    public void sameStartOnAnotherChannelConflictsAndOverrideReplacesIt() {
        // Two hours ahead, far from the announcement time, so nothing is announced during this
        // test.
        long start = now + 7200;
        List<String> calls = new ArrayList<>();
        ReminderHelper.SetReminderCallback callback = new ReminderHelper.SetReminderCallback() {
            @Override public void onReminderConflict(ReminderModel reminder) { calls.add("conflict " + reminder.getChannelId()); }
            @Override public void onReminderAdded(ReminderModel reminder) { calls.add("added " + reminder.getChannelId()); }
        };
        ReminderHelper.INSTANCE.setReminder(epg("c1", "A", start), false, app, callback);
        // advance(0) lets the database answer before the next call, which checks for a conflict
        // against this row.
        advance(0);
        // Same start on another channel without override: the callback gets a conflict with the c1
        // reminder and nothing is added.
        ReminderHelper.INSTANCE.setReminder(epg("c2", "B", start), false, app, callback);
        advance(0);
        // With override true, the c2 reminder is added in place of c1, leaving c2 at that start.
        ReminderHelper.INSTANCE.setReminder(epg("c2", "B", start), true, app, callback);
        advance(0);
        assertEquals(Arrays.asList("added c1", "conflict c1", "added c2"), calls);
        assertEquals("c2", reminderAt(start).getChannelId());
    }

    @Test
    public void dueReminderIsAnnouncedOnceAndSnoozeAnnouncesItAgainAtItsStart() {
        // A starts at now + 600 and B at now + 1800, both with override, since nothing conflicts.
        ReminderHelper.INSTANCE.setReminder(epg("d1", "A", now + 600), true, app, null);
        advance(0);
        ReminderHelper.INSTANCE.setReminder(epg("d2", "B", now + 1800), true, app, null);
        advance(0);
        // After 290 s, A is 310 s from its start and is not announced yet.
        advance(290_000);
        assertEquals(Collections.emptyList(), announced);
        // After 310 s in all, A is 290 s away and is announced once; B, 1490 s away, is not.
        advance(20_000);
        assertEquals(Collections.singletonList("A"), announced);
        // After the snooze, 280 s more (590 s in all, 10 s before the start) bring nothing new; 20
        // s more (610 s, 10 s past the start) announce A again.
        ReminderHelper.INSTANCE.snoozeReminder(reminderAt(now + 600), db);
        advance(280_000);
        assertEquals(Collections.singletonList("A"), announced);
        advance(20_000);
        assertEquals(Arrays.asList("A", "A"), announced);
    }

    private ReminderModel reminderAt(long start) {
        // A one-element array holds the result, since the lambda can only change the contents of a
        // captured variable.
        ReminderModel[] found = new ReminderModel[1];
        // The answer arrives during advance(0); null if no reminder starts at that time.
        db.getReminderAt(start, model -> { found[0] = model; return Unit.INSTANCE; });
        advance(0);
        return found[0];
    }

    /** Moves the app's clocks (server time and the main looper's) on by ms and lets the database thread's answers arrive. */
    private void advance(long ms) {
        // Moves the server time by ms first, so checks run by the looper see the new time.
        ServerTimeHelper.onServerTimeReceived(ServerTimeHelper.getCurrentTime() + ms);
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        // Three rounds let chained work pass back and forth between the database thread and the
        // main looper, such as a query whose answer starts another query.
        for (int i = 0; i < 3; i++) {
            db.getSortedEpgsAsc(Collections.<String>emptyList(), 0); // returns once the database thread is done
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static EPG epg(String channelId, String title, long start) {
        // Each test programme lasts an hour: the first argument is its end, start + 3600, and the
        // channel id fills two places.
        return new EPG(start + 3600, "", title, start, channelId, channelId, "", null);
    }
}
