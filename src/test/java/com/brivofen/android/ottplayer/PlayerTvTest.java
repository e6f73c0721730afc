/*
 * Robolectric tests that drive the logged-in TV screen through a Host: playing a channel, zapping,
 * the section keys, the intents the screen follows, the clock and a due reminder. login replaces
 * host and tv, stream reads which stream the playback fragment holds, and opened checks and closes
 * the activity a key or call started so the TV is on top again. The methods run sorted by name, so
 * a_ runs before b_. b_ then logs in again in the same process, and ChannelController, EventBus
 * and the DBManager singleton carry over between the two.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.PlayEpgUtilKt;
import org.greenrobot.eventbus.EventBus;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 10: the TV plays, zaps, follows its intents and keys, shows the clock and a due reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTvTest {
    /**
     * Used to build intents and to reach the app's database singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private MainActivity tv;

    private void login(String user, String password) throws Exception {
        // Both fields are replaced on every login; the cast assumes the login ends with
        // MainActivity in front.
        host = TestApp.loggedIn(user, password);
        tv = (MainActivity) host.foreground();
    }

    private String stream() {
        // Keeps only what follows "/stream/", so a URL ending in "/stream/ch4.m3u8?start=100"
        // gives "ch4.m3u8?start=100", query included.
        String url = ((PlaybackFragment) tv.getSupportFragmentManager().findFragmentById(R.id.main_playback_container)).getStreamUrl();
        return url.substring(url.indexOf("/stream/") + "/stream/".length());
    }

    /** The activity now on top, finished again after its intent was checked. */
    private Intent opened(Class<? extends Activity> type) throws Exception {
        Activity top = host.foreground();
        // A different activity on top fails here, before it is finished.
        assertEquals(type, top.getClass());
        top.finish();
        // The 300 ms settle lets the finish take effect, so the next assertion and the next key
        // see the TV again.
        host.settle(300);
        assertEquals(tv, host.foreground());
        // The intent is still readable after finish and is what callers check.
        return top.getIntent();
    }

    @Test
    public void a_playsFirstChannelZapsKeysOpenSectionsGuideGetsProgrammeOnAirClock() throws Exception {
        login("anna@tv.example", "anna1234");
        // The first channel plays after login.
        assertEquals("ch1.m3u8", stream());
        host.perform("key KEYCODE_CHANNEL_UP");
        assertEquals("ch2.m3u8", stream());
        host.perform("key KEYCODE_CHANNEL_DOWN");
        // Two steps down from ch2 pass ch1 and wrap round to ch12.
        host.perform("key KEYCODE_CHANNEL_DOWN");
        assertEquals("ch12.m3u8", stream());

        // Each key is paired with the channels_menu_state it must open; MENU and INFO both give 3.
        String[] keys = {"MENU", "INFO", "SEARCH", "PROG_GREEN", "SETTINGS", "PROG_BLUE"};
        int[] sections = {3, 3, 2, 5, 4, 1};
        for (int i = 0; i < keys.length; i++) {
            host.perform("key KEYCODE_" + keys[i]);
            // The default of -1 makes a missing extra fail as well.
            assertEquals(keys[i], sections[i], opened(ChannelsMenuActivity.class).getIntExtra("channels_menu_state", -1));
        }

        host.perform("key KEYCODE_GUIDE");
        // The guide key opens EpgGridActivity, not the channels menu.
        Intent guide = opened(EpgGridActivity.class);
        long now = ServerTimeHelper.getCurrentTimeInSeconds();
        assertEquals("ch12", guide.getStringExtra("current_channel_id"));
        // The default now + 1 fails the check, so a missing start extra cannot pass; the programme
        // must already have started.
        assertTrue(guide.getLongExtra("current_epg_start", now + 1) <= now);
        // Likewise the default now fails, so the programme must end in the future.
        assertTrue(guide.getLongExtra("current_epg_end", now) > now);

        TextView clock = (TextView) host.find("main_clock_text_view");
        // With always-on off, a HandleClockEvent(3) shows the clock and a HandleClockEvent(0)
        // hides it.
        ChannelController.INSTANCE.setClockAlwaysOn(false);
        EventBus.getDefault().post(new HandleClockEvent(3));
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The text must be two digits, a colon, then two digits.
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        EventBus.getDefault().post(new HandleClockEvent(0));
        assertEquals(View.GONE, clock.getVisibility());
        // With always-on set, the same 0 event leaves the clock visible.
        ChannelController.INSTANCE.setClockAlwaysOn(true);
        EventBus.getDefault().post(new HandleClockEvent(0));
        assertEquals(View.VISIBLE, clock.getVisibility());
    }

    /** Runs after a_: a login in the same process loads the new user's channels (ben's PIN is 0000). */
    @Test
    public void b_loginReloadsChannelsIntentsPlayChannelOrProgrammeOpenMenusReminderGoToDeletesIt() throws Exception {
        login("ben@tv.example", "ben1234");
        // A channel only the second user has locked shows that the new user's channels were
        // loaded.
        assertEquals("0000", ChannelController.INSTANCE.getChannelItemByID("ch9").getLockedPin());
        long now = ServerTimeHelper.getCurrentTimeInSeconds();

        // A programme start in seconds adds ?start= to the stream, here half an hour back.
        PlayEpgUtilKt.playEpg(tv, "ch4", now - 1800);
        host.settle(300);
        assertEquals("ch4.m3u8?start=" + (now - 1800), stream());
        // A null start plays the channel live, with no query.
        PlayEpgUtilKt.playEpg(tv, "ch3", null);
        host.settle(300);
        assertEquals("ch3.m3u8", stream());
        // From login: chan_id with a programme not yet started plays live, a started one from its start.
        host.startActivity(new Intent(app, MainActivity.class).putExtra("chan_id", "ch5").putExtra("start", now + 600));
        host.settle(300);
        assertEquals("ch5.m3u8", stream());
        // A programme that started 600 s ago plays from its start, unlike ch5 above, whose
        // programme starts 600 s ahead and so plays live.
        host.startActivity(new Intent(app, MainActivity.class).putExtra("chan_id", "ch6").putExtra("start", now - 600));
        host.settle(300);
        assertEquals("ch6.m3u8?start=" + (now - 600), stream());

        String[] menus = {"channels", "search", "recorded", "settings", "grid"};
        for (int i = 0; i < menus.length; i++) {
            PlayEpgUtilKt.openMenu(tv, menus[i]);
            host.settle(300);
            // The menu names map in order to states 1 to 5: channels 1, search 2, recorded 3,
            // settings 4, grid 5.
            assertEquals(menus[i], i + 1, opened(ChannelsMenuActivity.class).getIntExtra("channels_menu_state", -1));
        }
        // "guide" opens the grid activity instead of a channels menu state.
        PlayEpgUtilKt.openMenu(tv, "guide");
        host.settle(300);
        opened(EpgGridActivity.class);

        DBManager db = DBManager.Companion.getInstance(app);
        // A reminder on ch2 whose programme starts 240 s from now, inside the time before a start
        // at which a reminder is announced.
        db.insertReminder(new ReminderModel(0, "ch2", now + 240, now + 240, now + 3600, "Soon"));
        // Runs the due-reminder check at once, without waiting for its timer; the 500 ms settle
        // lets the database answer and the dialog appear.
        ReminderHelper.INSTANCE.triggerReminderChecks(db);
        host.settle(500);
        host.perform("click reminder_dialog_btn_go_to");
        // Go to switches playback to the reminder's channel, live.
        assertEquals("ch2.m3u8", stream());
        // Gone to, it is not announced again.
        ReminderHelper.INSTANCE.triggerReminderChecks(db);
        host.settle(500);
        // A second check finds nothing to announce, so no dialog is open.
        assertNull(host.dialog());
    }
}
