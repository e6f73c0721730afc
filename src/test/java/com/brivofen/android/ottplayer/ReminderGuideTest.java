/*
 * Robolectric test of reminders set from the programme guide and announced on the TV. It presses
 * OK in the guide to set, remove and then, after a yes in the conflict dialog, replace a reminder.
 * It then returns to the TV and moves the main looper's clock up to the programme start through
 * advanceTo, checking when the dialog appears, that snooze brings it back at the start, and that
 * go to switches the channel. Reminders are read back from the app's database singleton through
 * remindersOf.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 14: OK in the guide sets, removes and replaces a reminder; the TV announces it; snooze, then go to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ReminderGuideTest {
    /**
     * The same database singleton the app uses, so rows inserted here are seen by the app.
     */
    private final DBManager db = DBManager.Companion.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void guideOkSetsRemovesAndReplacesAReminderThenTheTvAnnouncesItWithSnoozeAndGoTo() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        host.perform("key KEYCODE_GUIDE");
        // The 1.5 s settle lets the guide load before it is navigated.
        host.settle(1500);
        // Channel 2, the programme after the next one: at least half an hour ahead.
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_RIGHT");
        host.perform("key KEYCODE_DPAD_RIGHT");
        // OK on a programme with no reminder sets one and shows the toast checked next.
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
        List<ReminderModel> set = remindersOf(host, "ch2");
        assertEquals(1, set.size());
        // The programme's start is kept for the conflict row and the clock steps below.
        long start = set.get(0).getEpgStartTime();
        // Two seconds pass before the next OK, so its toast is the one read as latest.
        host.settle(2000);
        // OK on a programme that already has a reminder removes it.
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
        assertTrue(remindersOf(host, "ch2").isEmpty());

        // A reminder on ch5 at the same start and end makes the next OK on the ch2 programme a
        // conflict.
        db.insertReminder(new ReminderModel(0, "ch5", start, start, set.get(0).getEndTime(), "Other"));
        host.settle(2000);
        host.perform("key KEYCODE_DPAD_CENTER");
        // Yes in the conflict dialog replaces the ch5 reminder with the ch2 one, as the two checks
        // below show.
        host.perform("click reminder_conflict_dialog_btn_yes");
        assertEquals(1, remindersOf(host, "ch2").size());
        assertTrue(remindersOf(host, "ch5").isEmpty());

        host.perform("key KEYCODE_BACK");
        // Back leaves the guide so the TV is in front to show the reminder dialog.
        assertEquals(MainActivity.class, host.foreground().getClass());
        // 310 s before the start nothing is announced yet; at 290 s before, the dialog is shown.
        advanceTo(host, start - 310);
        assertNull(host.dialog());
        advanceTo(host, start - 290);
        // Used only to check that the dialog's message view is there.
        host.find("reminder_dialog_tv_message");
        // Snooze closes the dialog; the same reminder comes back just after the start, where go to
        // is pressed.
        host.perform("click reminder_dialog_btn_snooze");
        assertNull(host.dialog());
        advanceTo(host, start + 5);
        host.perform("click reminder_dialog_btn_go_to");
        assertNull(host.dialog());
        // Go to leaves the reminder's channel as the current one.
        assertEquals("ch2", ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());
    }

    /**
     * Reads a channel's reminders from the database; the answer arrives by callback, so the list
     * is filled during the 200 ms settle.
     */
    static List<ReminderModel> remindersOf(Host host, String channelId) throws Exception {
        List<ReminderModel> found = new ArrayList<>();
        // The lambda returns Unit.INSTANCE because the Kotlin callback type expects Unit.
        DBManager.Companion.getInstance(RuntimeEnvironment.getApplication()).getRemindersByChannel(channelId, models -> { found.addAll(models); return Unit.INSTANCE; });
        host.settle(200);
        return found;
    }

    /** Runs the app's clocks (server time and the main looper's) on to that server time (seconds). */
    private void advanceTo(Host host, long timeSeconds) throws Exception {
        // The distance in milliseconds from the current server time to the target: with the server
        // time at start - 400 s, a target of start - 290 gives 110 000 ms.
        long ms = timeSeconds * 1000 - ServerTimeHelper.getCurrentTime();
        // Runs every main-looper task scheduled within that span, including the reminder checks.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        db.getSortedEpgsAsc(Collections.<String>emptyList(), 0); // returns once the database thread is done
        // The settle lets the dialog the check posts be shown.
        host.settle(500);
    }
}
