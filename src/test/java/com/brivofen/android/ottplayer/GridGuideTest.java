/*
 * Drives the full-screen programme guide after login with remote keys. It checks where the grid
 * opens, how the focus moves across channels, programmes and days, PIN unlock, paid covers,
 * reminder bells and playback. It also checks that the grid's rows and cells leave the EventBus
 * once the guide closes. Helpers read the grid fragment, the RecyclerViews found through Host by
 * id name, and the time header's adapter data; programmes() is also used by the channels menu
 * tests. ChannelController's static channel list is cleared after each test, so each test starts
 * with no channels or current channel.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment;
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel;
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.TimeUtil;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 17: the guide grid on its own screen, used from the TV with the remote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class GridGuideTest {
    /**
     * Half an hour in milliseconds, the grid's time step.
     */
    private static final long HALF_HOUR = 1_800_000L;
    private Host host;

    /**
     * The static channels field is cleared through reflection and the current channel is reset, so
     * state from this test does not reach the next one in the same JVM.
     */
    @After
    public void forgetChannels() throws Exception {
        Field f = ChannelController.class.getDeclaredField("channels");
        f.setAccessible(true);
        f.set(null, new ArrayList<>());
        ChannelController.INSTANCE.setCurrentChannel(null);
    }

    @Test
    public void guideOpensAtChannelAndNowMovesByKeysUnlocksRemindsClosesAndPlays() throws Exception {
        host = TestApp.loggedIn("anna@tv.example", "anna1234");
        // Two channel-up presses before opening the guide make channel 3 current, so the grid
        // opens with it at the top.
        host.perform("key KEYCODE_CHANNEL_UP");
        host.perform("key KEYCODE_CHANNEL_UP");
        host.perform("key KEYCODE_GUIDE");
        host.settle(1500);
        EpgGridFragment grid = grid();
        // channel 3 at the top with its programme on air, the header from an hour before the half hour of now, the now line
        assertEquals("3", firstText("channelsRecyclerView", R.id.channelNumberTextView));
        long shown = grid.getFirstShownTimestamp();
        long now = ServerTimeHelper.getCurrentTime();
        // The grid starts an hour before the half hour holding now. Example: at 10:40 the half
        // hour begins at 10:30 and the grid at 9:30, 70 minutes back, inside the 60 to 90 minute
        // range.
        assertTrue(now - shown >= 2 * HALF_HOUR && now - shown < 3 * HALF_HOUR);
        assertEquals(shown / 1000, headerStart() / 1000);
        assertEquals(View.VISIBLE, host.find("hourLineView").getVisibility());
        for (EpgDbModel p : programmes("ch3")) {
            // Only the programme on air at now is compared with the focused title.
            if (p.getStart() * 1000 <= now && now < p.getStop() * 1000) assertEquals(p.getTitle(), text("epgTitleTextView"));
        }
        String hour = text("currentHourTextView");
        // Either of two minutes is accepted, in case the clock passes a minute boundary between
        // drawing the label and reading it.
        assertTrue(hour.equals(TimeUtil.INSTANCE.formatDateHHmm(now)) || hour.equals(TimeUtil.INSTANCE.formatDateHHmm(now - 5000)));

        // Back closes a grid opened over this one, and a channel number typed there does not outlive it;
        // back on this one, its now line still follows the clock
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), EpgGridActivity.class));
        host.settle(500);
        host.perform("key KEYCODE_5");
        host.perform("key KEYCODE_BACK");
        host.perform("key KEYCODE_BACK");
        // After the two Backs the same fragment instance is in front again, so the typed 5 did not
        // move it.
        assertEquals(grid, grid());
        String shownHour = text("currentHourTextView");
        // Moves server time and the main looper on by 61 s, enough that the hour label must show a
        // different minute.
        ServerTimeHelper.onServerTimeReceived(ServerTimeHelper.getCurrentTime() + 61_000);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertNotEquals(shownHour, text("currentHourTextView"));

        // down: channel 4's programme at the focus time; right: its next one; page keys: a day on and back
        List<EpgDbModel> ch4 = programmes("ch4");
        int at = 0;
        while (ch4.get(at).getStop() * 1000 < shown + 2 * HALF_HOUR) at++;
        host.perform("key KEYCODE_DPAD_DOWN");
        assertEquals(ch4.get(at).getTitle(), text("epgTitleTextView"));
        // Right is pressed until the focused start changes, with at most 6 presses, and then the
        // next programme must be focused.
        for (int i = 0; i < 6 && grid.getCurrentEpgStartTime() == ch4.get(at).getStart(); i++) host.perform("key KEYCODE_DPAD_RIGHT");
        assertEquals(ch4.get(at + 1).getTitle(), text("epgTitleTextView"));
        long before = grid.getFirstShownTimestamp();
        host.perform("key KEYCODE_PAGE_DOWN");
        // Page down moves the grid on by 48 half hours, one day; page up brings the header back to
        // where it was.
        assertEquals(before + 48 * HALF_HOUR, grid.getFirstShownTimestamp());
        assertEquals((before + 48 * HALF_HOUR) / 1000, headerStart() / 1000);
        host.perform("key KEYCODE_PAGE_UP");
        assertEquals(before / 1000, headerStart() / 1000);

        // typing 11 re-centres on the locked channel 11; OK asks the PIN and opens its row; paid 10 stays covered
        host.perform("key KEYCODE_1");
        host.perform("key KEYCODE_1");
        host.settle(3300);
        // Channel 11 is locked, so its row shows the placeholder title until the PIN is entered.
        assertEquals("ch11", grid.getCurrentChannelId());
        assertEquals("Locked channel", text("epgTitleTextView"));
        host.perform("key KEYCODE_DPAD_CENTER");
        assertNotNull(host.dialog());
        host.perform("text channelPasswordEditText 1234");
        host.settle(700);
        assertNull(host.dialog());
        assertNotEquals("Locked channel", text("epgTitleTextView"));
        View paid = row(grid, "ch10");
        // Paid channel 10's row keeps its covering label after 11 is unlocked.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.lockedChannelTextView).getVisibility());
        assertEquals("Paid channel", ((TextView) paid.findViewById(R.id.lockedChannelTextView)).getText().toString());

        // OK on a future programme of channel 8 sets a reminder and its bell shows; OK again removes both
        for (int i = 0; i < 3; i++) host.perform("key KEYCODE_DPAD_UP");
        for (int i = 0; i < 8 && grid.getCurrentEpgStartTime() <= ServerTimeHelper.getCurrentTimeInSeconds(); i++) {
            host.perform("key KEYCODE_DPAD_RIGHT");
        }
        assertEquals(0, bells(host.find("epgRecyclerView")));
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(1, bells(host.find("epgRecyclerView")));
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(0, bells(host.find("epgRecyclerView")));

        // OK on a started programme plays it; the closed grid's rows and programmes leave the event bus
        RecyclerView cells = row(grid, "ch8").findViewById(R.id.singleEpgRecycler);
        List<Object> subscribers = Arrays.asList(((RecyclerView) host.find("epgRecyclerView")).getChildViewHolder(row(grid, "ch8")),
            cells.getAdapter(), cells.getChildViewHolder(cells.getChildAt(0)));
        // Left goes back to a programme that has already started, which OK plays rather than
        // reminding.
        for (int i = 0; i < 8 && grid.getCurrentEpgStartTime() > ServerTimeHelper.getCurrentTimeInSeconds(); i++) {
            host.perform("key KEYCODE_DPAD_LEFT");
        }
        long start = grid.getCurrentEpgStartTime();
        host.perform("key KEYCODE_DPAD_CENTER");
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals("ch8", ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());
        // Playback starts at the focused programme's start second.
        assertEquals(Long.valueOf(start), ChannelController.INSTANCE.getCurrentChannel().getEpgStartSec());
        for (Object subscriber : subscribers) assertFalse(EventBus.getDefault().isRegistered(subscriber));
    }

    private EpgGridFragment grid() {
        return (EpgGridFragment) ((FragmentActivity) host.foreground()).getSupportFragmentManager()
            .findFragmentById(R.id.epg_activity_container);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private String firstText(String list, int id) {
        RecyclerView rv = (RecyclerView) host.find(list);
        // Uses the first fully visible row, since a partly scrolled-off row may sit above it.
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return ((TextView) rv.getLayoutManager().findViewByPosition(first).findViewById(id)).getText().toString();
    }

    /** The start (ms) of the first whole half hour the time header shows. */
    private long headerStart() {
        RecyclerView rv = (RecyclerView) host.find("timeRecyclerView");
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Reads the time straight from the adapter's data at that position rather than from a
        // label.
        return ((TimeAdapter) rv.getAdapter()).getData().get(first).getStartTime();
    }

    private View row(EpgGridFragment grid, String channelId) {
        RecyclerView rv = (RecyclerView) host.find("epgRecyclerView");
        // A channel's index in the grid's list is used as its adapter position; null means the
        // channel is absent or its row is not laid out.
        for (int i = 0; i < grid.getEpgGridInfoList().size(); i++) {
            EpgModel m = grid.getEpgGridInfoList().get(i);
            if (m.getChanId().equals(channelId)) return rv.getLayoutManager().findViewByPosition(i);
        }
        return null;
    }

    private static int bells(View v) {
        // Counts reminder icons that are shown, and does not descend beneath one.
        if (v.getId() == R.id.reminderImageView) return v.isShown() ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += bells(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    static List<EpgDbModel> programmes(String channelId) {
        // All programmes of a channel from time 0, ascending by start; other test classes call it
        // too.
        return DBManager.Companion.getInstance(RuntimeEnvironment.getApplication())
            .getSortedEpgsAsc(Collections.singletonList(channelId), 0).get(channelId);
    }
}
