/*
 * Robolectric tests for the channels menu, driven through a Host that sends key presses and typed
 * text, waits with settle, and reports the foreground activity and any open dialog. The two long
 * tests log in first. They then read state from the Leanback browse fragment, the channel card
 * views and the selected-programme live data, and lean on helpers of the sibling test classes for
 * menu headers, programme lists and reminders. One test binds a RowCardPresenter straight onto a
 * bare FragmentActivity, and one checks archive day labels against the time zone stored in
 * preferences. Private recursive view walks find cards by channel id, collect shown channel
 * numbers and read thumbnail resource ids.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.Presenter;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.categories.SelectedEpgTitleListenerKt;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.RowCardPresenter;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.TimeUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 15 and 16: the channels menu opened from the TV by its keys, and its TV channels page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ChannelsMenuTest {
    /**
     * Header indexes used below, taken from the asserted list: 3 is TV channels, 4 Archive, 6
     * Settings and 7 Exit.
     */
    @Test
    public void keysOpenTheirSectionTheSameKeyBackAndTwoIdleMinutesCloseAndExitRowExits() throws Exception {
        // Each flow starts from a logged-in player with MainActivity in front.
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        // The blue key opens the menu on the TV channels row, asserted below as position 3.
        host.perform("key KEYCODE_PROG_BLUE");
        host.settle(1500);
        BrowseSupportFragment menu = CategoriesArchiveTest.menu(host);
        // no username is stored (the secured preferences refuse their cipher here), so the account row reads "username"
        assertEquals(Arrays.asList("username", "Search", "Most watched", "TV channels", "Archive", "TV guide", "Settings",
            "Exit", "Version  4.0.1 "), CategoriesArchiveTest.headers(menu));
        assertEquals(3, menu.getSelectedPosition());
        // MENU moves the menu to Archive (4), and pressing it again closes the menu, so one key
        // both opens its section and backs out.
        host.perform("key KEYCODE_MENU");
        assertEquals(4, menu.getSelectedPosition());
        host.perform("key KEYCODE_MENU");
        assertEquals(MainActivity.class, host.foreground().getClass());

        // The settings key opens the same menu on row 6 instead, and Back closes it.
        host.perform("key KEYCODE_SETTINGS");
        host.settle(1000);
        assertEquals(6, CategoriesArchiveTest.menu(host).getSelectedPosition());
        host.perform("key KEYCODE_BACK");
        assertEquals(MainActivity.class, host.foreground().getClass());

        // two minutes without a key close the menu; a key starts the two minutes again
        host.perform("key KEYCODE_PROG_BLUE");
        // Worked timing: 100 s idle, then a key restarts the count, then 100 s more; 200 s have
        // passed in all but only 100 s since the key, so the menu must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.SECONDS);
        host.perform("key KEYCODE_DPAD_DOWN");
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.SECONDS);
        host.settle(100);
        assertEquals(ChannelsMenuActivity.class, host.foreground().getClass());
        // 21 s more puts 121 s since the last key, past two minutes, so the menu closes.
        shadowOf(Looper.getMainLooper()).idleFor(21, TimeUnit.SECONDS);
        host.settle(100);
        assertEquals(MainActivity.class, host.foreground().getClass());

        host.perform("key KEYCODE_PROG_BLUE");
        host.settle(1000);
        // Left moves focus into the header list so that down walks the rows; the loop stops on
        // Exit (7), and its bound of 6 presses keeps a missed row from looping forever.
        host.perform("key KEYCODE_DPAD_LEFT");
        for (int i = 0; i < 6 && CategoriesArchiveTest.menu(host).getSelectedPosition() < 7; i++) host.perform("key KEYCODE_DPAD_DOWN");
        assertEquals(7, CategoriesArchiveTest.menu(host).getSelectedPosition());
        host.perform("key KEYCODE_DPAD_CENTER");
        // With no foreground activity left, OK on Exit has closed the app rather than just the
        // menu.
        assertNull(host.foreground());
    }

    /**
     * Covers the TV channels page: now and next titles, category filtering, locked and paid
     * markers, digit jumps, play, PIN unlock, and the archive reached with right.
     */
    @Test
    public void tvChannelsByCategoryWithNowNextAndMarkersDigitsJumpOkPlaysOrAsksPinRightOpensArchive() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        host.perform("key KEYCODE_PROG_BLUE");
        host.settle(1500);
        // the menu reopens on the category last shown in this process: up to All categories
        for (int i = 0; i < 8; i++) host.perform("key KEYCODE_DPAD_UP");
        host.settle(1000);
        // Decor view of the menu window; the card lookups below search it recursively.
        View root = host.foreground().getWindow().getDecorView();
        List<EpgDbModel> ch1 = GridGuideTest.programmes("ch1");
        int at = 0;
        while (ch1.get(at).getStop() <= ServerTimeHelper.getCurrentTimeInSeconds()) at++;
        RowCardView one = card(root, "ch1");
        assertEquals(ch1.get(at).getTitle(), text(one, R.id.channelsMenuRowInfoTitle));
        assertEquals(ch1.get(at + 1).getTitle(), text(one, R.id.channelsMenuRowInfoTitleNext));

        // the News category lists the news channels only
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_DOWN");
        host.settle(1000);
        assertEquals(Arrays.asList("2", "12"), numbers(root));
        host.perform("key KEYCODE_DPAD_UP");
        host.perform("key KEYCODE_DPAD_UP");
        host.settle(1000);

        // 1 then 2 moves to channel 12, past locked 9 and 11 and paid 10 without their programmes; OK plays it
        host.perform("key KEYCODE_DPAD_RIGHT");
        host.perform("key KEYCODE_1");
        host.perform("key KEYCODE_2");
        host.settle(3300);
        assertEquals("ch12", ((RowCardView) focusedCard(host)).getChannelId());
        // The thumbnails are compared by the drawable resource they were made from; a locked card
        // also shows no programme title.
        assertEquals(R.drawable.locked_channel, thumb(card(root, "ch9")));
        assertEquals("", text(card(root, "ch9"), R.id.channelsMenuRowInfoTitle));
        assertEquals(R.drawable.paid_channel, thumb(card(root, "ch10")));
        // OK on the focused channel 12 returns to the player and makes it the current channel.
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals("ch12", ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());

        // OK on locked 11 asks its PIN, which shows its programmes
        host.perform("key KEYCODE_PROG_BLUE");
        host.settle(1500);
        host.perform("key KEYCODE_DPAD_RIGHT");
        host.perform("key KEYCODE_1");
        host.perform("key KEYCODE_1");
        host.settle(3300);
        // OK on locked channel 11 opens the PIN dialog instead of playing.
        host.perform("key KEYCODE_DPAD_CENTER");
        assertNotNull(host.dialog());
        // Typing the PIN closes the dialog after the settle, and the card then shows its programme
        // titles.
        host.perform("text channelPasswordEditText 1234");
        host.settle(700);
        assertNull(host.dialog());
        // The decor view is read again from whatever activity is in front after the dialog.
        root = host.foreground().getWindow().getDecorView();
        assertFalse(text(card(root, "ch11"), R.id.channelsMenuRowInfoTitle).isEmpty());

        // right opens the channel's archive: now first, then what is coming; OK on the next sets a reminder, again removes it
        host.perform("key KEYCODE_DPAD_RIGHT");
        host.settle(1500);
        assertEquals("TV channels / All categories / Late Show", text(root, R.id.titleTextView).trim());
        EPG current = SelectedEpgTitleListenerKt.getSelectedEpgListenerData().getValue();
        assertEquals("ch11", current.getChan_id());
        // Right moves to the following programme, which must start after the current server time.
        host.perform("key KEYCODE_DPAD_RIGHT");
        EPG next = SelectedEpgTitleListenerKt.getSelectedEpgListenerData().getValue();
        assertTrue(next.getStart() > ServerTimeHelper.getCurrentTimeInSeconds());
        // OK toggles a reminder on a future programme: one press adds it and a second press
        // removes it, counted through the reminder test's helper.
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(1, ReminderGuideTest.remindersOf(host, "ch11").size());
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(0, ReminderGuideTest.remindersOf(host, "ch11").size());
        // Back on the current programme, OK plays channel 11 from that programme's start, which
        // shows in the current channel's start second.
        host.perform("key KEYCODE_DPAD_LEFT");
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals("ch11", ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());
        assertEquals(Long.valueOf(current.getStart()), ChannelController.INSTANCE.getCurrentChannel().getEpgStartSec());
    }

    /**
     * Binds the presenter directly, with no login, to check how the next title is picked and that
     * a reused card drops the old channel's next title.
     */
    @Test
    public void aCardShowsTheFirstComingProgrammeAsNextAndNoNextLeftFromTheChannelBoundBefore() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RowCardPresenter presenter = new RowCardPresenter();
        Presenter.ViewHolder card = presenter.onCreateViewHolder(new FrameLayout(activity));
        long now = ServerTimeHelper.getCurrentTimeInSeconds();
        // a gap in the guide: nothing on now, two programmes to come
        presenter.onBindViewHolder(card, row(programme("Soon", now + 600), programme("Later", now + 1800)));
        assertEquals("Soon", text(card.view, R.id.channelsMenuRowInfoTitleNext));
        // the card recycled for a channel whose guide ends with the programme on now
        presenter.onUnbindViewHolder(card);
        // "Last" runs from now-600 to now+600, so it is on now and nothing follows it; the next
        // slot must come out empty and not keep "Soon" from the earlier bind.
        presenter.onBindViewHolder(card, row(programme("Last", now - 600)));
        assertEquals("Last", text(card.view, R.id.channelsMenuRowInfoTitle));
        assertEquals("", text(card.view, R.id.channelsMenuRowInfoTitleNext));
    }

    /**
     * Builds a 20-minute programme on ch1: stop and valid are both start + 1200 seconds, and the
     * title is used twice.
     */
    private static EpgDbModel programme(String title, long start) {
        return new EpgDbModel(start + 1200, "News", title, start, "Brivo One", "ch1", "", start + 1200, null, "", title, "",
            null, null, "", "", "", null, "", "");
    }

    /**
     * Wraps the programmes in a ch1 channel row; every other field is held fixed.
     */
    private static ChannelItemRow row(EpgDbModel... programmes) {
        return new ChannelItemRow("ch1", 1, "Brivo One", null, () -> false, 1, Arrays.asList(programmes), true, Row.Type.CHANNEL_ROW);
    }

    /**
     * Climbs from the focused view to its enclosing card, returning null when focus is not inside
     * a card.
     */
    private static View focusedCard(Host host) {
        View v = Host.focused(host.foreground().getWindow().getDecorView());
        while (v != null && !(v instanceof RowCardView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Day labels must follow the zone stored in preferences, not the JVM default zone.
     */
    @Test
    public void archiveDayLabelsAreDaysOfTheChosenTimeZoneNotTheDevices() {
        TimeZone device = TimeZone.getDefault();
        try {
            // 26 hours apart: the chosen zone's date is always a day or two after the device's
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // commit writes synchronously, so the zone is stored before the labels are built.
            SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "Etc/GMT-14").commit();
            Context context = RuntimeEnvironment.getApplication();
            long now = System.currentTimeMillis();
            // Labels start with a space; one day before now must read as Yesterday in the chosen
            // zone.
            assertTrue(TimeUtil.INSTANCE.getDayDateMonth(context, now).startsWith(" Today, "));
            assertTrue(TimeUtil.INSTANCE.getDayDateMonth(context, now - TimeUnit.DAYS.toMillis(1)).startsWith(" Yesterday, "));
        } finally {
            // Restores the default zone so later tests in the same JVM do not run under UTC-12.
            TimeZone.setDefault(device);
        }
    }

    /**
     * Depth-first search that returns the first card with this channel id, or null if none is
     * found.
     */
    private static RowCardView card(View v, String channelId) {
        if (v instanceof RowCardView && channelId.equals(((RowCardView) v).getChannelId())) return (RowCardView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RowCardView found = card(((ViewGroup) v).getChildAt(i), channelId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects numbers in view tree order, stops at each card without descending into it, and
     * skips cards that are not shown.
     */
    private static List<String> numbers(View v) {
        List<String> found = new ArrayList<>();
        if (v instanceof RowCardView && v.isShown()) found.add(text(v, R.id.channelMenuRowChannelNumber));
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(numbers(((ViewGroup) v).getChildAt(i)));
        }
        return found;
    }

    /**
     * A view missing under this id fails with a NullPointerException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int thumb(RowCardView card) {
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which makes it comparable with R.drawable values.
        return shadowOf(((ImageView) card.findViewById(R.id.channelMenuRowChannelThumb)).getDrawable()).getCreatedFromResId();
    }
}
