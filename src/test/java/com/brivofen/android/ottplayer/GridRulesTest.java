/*
 * Exercises the guide grid's rules under Robolectric with the host's qualifiers. The two access
 * checks must re-read a channel's lock state on every call. ScrollToEpgRunnable selects the
 * programme covering a time in the focused row and reports it on the default EventBus. The time
 * header grows by half-hour ranges at both ends without moving what is shown, and page-down stays
 * put at a row's end. Rows read from the database get fillers between programmes, and row view
 * holders update their lock overlays when an unlock event arrives; tests that subscribe to the
 * shared bus unregister in finally.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.epggrid.AccessCheck;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment;
import com.brivofen.android.ottplayer.epggrid.GetDbEpgsTask;
import com.brivofen.android.ottplayer.epggrid.InitialAccessCheck;
import com.brivofen.android.ottplayer.epggrid.ScrollToEpgRunnable;
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridViewHolder;
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel;
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent;
import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent;
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent;
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter;
import com.brivofen.android.ottplayer.epggrid.time.TimeRange;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.start.Host;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.jvm.functions.Function0;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the guide grid rests on: row lock checks, selection at a time, the time header, overlays after an unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class GridRulesTest {

    @Test
    public void rowLockChecksReadTheChannelOnEachCall() {
        // Access 1 and locked, so both checks start out true. The same check instances are invoked
        // again after the flag flips.
        ChannelItem channel = channel("ch9", 1, true);
        List<Function0<Boolean>> checks = Arrays.asList(new AccessCheck(channel), new InitialAccessCheck(channel));
        for (Function0<Boolean> check : checks) assertTrue(check.invoke());
        // The flag is set after the checks were built. If either check had cached the channel's
        // state at construction, it would still return true below.
        channel.setTemporarilyUnlocked(true);
        for (Function0<Boolean> check : checks) assertFalse(check.invoke());
    }

    @Test
    public void scrollToEpgSelectsTheProgrammeRunningAtTheTimeInTheFocusedRow() {
        // The fragment is never added to an activity; only its row list and index setters are
        // used.
        EpgGridFragment grid = new EpgGridFragment();
        grid.getEpgGridInfoList().add(row("ch1", channel("ch1", 1, false)));
        grid.getEpgGridInfoList().add(row("ch2", channel("ch2", 1, false)));
        // Row 1 (ch2) is focused, so the runnable must search that row and not row 0.
        grid.setCurrentChannelIndex(1);
        // Keeps the most recent EpgSelectedEvent so each step can check which programme was
        // reported.
        Selected selected = new Selected();
        EventBus.getDefault().register(selected);
        try {
            // The task is never executed. It is passed so the runnable can reach the grid.
            GetDbEpgsTask task = new GetDbEpgsTask(grid, Collections.<ChannelItem>emptyList(), false, null, null);
            // Row programmes cover 0-1000, 1000-2000 and 2000-3000 s. 1500 falls in the second, so
            // the index is 1 and the start is 1000.
            new ScrollToEpgRunnable(task, 1500).run();
            assertEquals(1, grid.getCurrentEpgIndex());
            assertEquals("ch2", selected.last.getChannelId());
            assertEquals(1000, selected.last.getStartTime());
            // a programme's stop is the next one's start
            new ScrollToEpgRunnable(task, 2000).run();
            // 2000 is both the stop of index 1 and the start of index 2. Expecting start 2000
            // shows that a start is inclusive and a stop exclusive.
            assertEquals(2000, selected.last.getStartTime());
            // no programme at that time: the row's current one stays selected
            new ScrollToEpgRunnable(task, 9000).run();
            // 9000 is past the last stop of 3000. The index stays at 2 from the previous call, and
            // the last event still has start 2000.
            assertEquals(2, grid.getCurrentEpgIndex());
            assertEquals(2000, selected.last.getStartTime());
        } finally {
            // Unregistering keeps this subscriber from receiving events posted by later tests on
            // the shared default bus.
            EventBus.getDefault().unregister(selected);
        }
    }

    @Test
    public void timeHeaderNotifiesTheRangesItAddsAndStaysAtTheShownTime() {
        // A started EpgGridActivity is needed so the fragment has its views and the time header
        // has its adapter.
        FragmentActivity activity = Robolectric.buildActivity(EpgGridActivity.class).create().start().get();
        EpgGridFragment grid = (EpgGridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.epg_activity_container);
        RecyclerView header = activity.findViewById(R.id.timeRecyclerView);
        // The adapter's own list, read after the call, so it shows the ranges that were inserted.
        List<TimeRange> ranges = ((TimeAdapter) header.getAdapter()).getData();
        List<int[]> inserted = new ArrayList<>();
        // Records each insertion's start and count, so the test can check the exact positions the
        // adapter was told about.
        header.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(new int[] {start, count});
            }
        });
        // The first shown timestamp is in milliseconds. Range starts are compared in seconds, so
        // it is divided by 1000 to match.
        long shown = grid.getFirstShownTimestamp() / 1000;
        // Asks for 3 h before and 5 h after the shown time, which needs inserts at both ends.
        grid.ensureTimeRanges(shown - 3 * 3600, shown + 5 * 3600);

        // before is the index of the range starting at the shown time. For example, if the header
        // began at that time, reaching 3 h back in 1800 s steps takes 6 ranges.
        int before = 0;
        while (ranges.get(before).getStartTime() / 1000 != shown) before++;
        // The first notification inserts exactly the before ranges at position 0.
        assertArrayEquals(new int[] {0, before}, inserted.get(0));
        // The second notification appends after position before + 5. So the header held five
        // ranges starting at the shown time before the call, and everything after them is new.
        assertArrayEquals(new int[] {before + 5, ranges.size() - before - 5}, inserted.get(1));
        // The first range reaches the requested lower bound.
        assertTrue(ranges.get(0).getStartTime() / 1000 <= shown - 3 * 3600);
        // The last range starts within 1800 s of the upper bound, so its half hour reaches shown +
        // 5 h.
        assertTrue(ranges.get(ranges.size() - 1).getStartTime() / 1000 >= shown + 5 * 3600 - 1800);
        // Neighbouring starts differ by exactly 1800 s, so neither join leaves a gap or a
        // duplicate.
        for (int i = 1; i < ranges.size(); i++) {
            assertEquals(1800, ranges.get(i).getStartTime() / 1000 - ranges.get(i - 1).getStartTime() / 1000);
        }
        // Measure and layout give the layout manager children. Without them,
        // findFirstVisibleItemPosition returns NO_POSITION (-1).
        header.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, 960, 32);
        // The first visible item is still the range at the shown time: prepending did not scroll
        // the header.
        assertEquals(before, ((LinearLayoutManager) header.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void pageDownAtTheEndOfTheRowsProgrammesLeavesTheGridWhereItIs() {
        EpgGridFragment grid = grid();
        long shown = grid.getFirstShownTimestamp();
        // the row's last programme starts half an hour after the first shown time
        EPG last = new EPG(shown / 1000 + 7200, "", "P", shown / 1000 + 1800, "ch1", "ch1", null, null);
        // The row's only programme, and so also its last. It ends 7200 s after the first shown
        // time.
        grid.getEpgGridInfoList().add(new EpgModel(new ArrayList<>(Collections.singletonList(last)), shown, "ch1", new AccessCheck(channel("ch1", 1, false)), 1));
        // Page down would move the grid later in time, but the row has nothing after this
        // programme.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(shown, grid.getFirstShownTimestamp());
    }

    @Test
    public void aRowFromTheDatabaseGetsAFillerInEachGap() {
        EpgGridFragment grid = grid();
        // Seconds, matching the start and stop arguments below.
        long t = ServerTimeHelper.getCurrentTimeInSeconds();
        List<EpgDbModel> epgs = new ArrayList<>();
        // Three programmes start at t, t + 1 h and t + 2 h, and each lasts 1800 s. That leaves a
        // half-hour gap after each one.
        for (long s = t; s < t + 3 * 3600; s += 3600) {
            epgs.add(new EpgDbModel(s + 1800, null, "P" + s, s, "gx", "gx", null, s + 86400, null, null, null, null, null, null, null, null, null, null, null, null));
        }
        // Writes the rows to the database that GetDbEpgsTask reads from.
        DBManager.Companion.getInstance(grid.requireContext()).updateEPGs(epgs, null);
        // Runnable::run does the background work on this thread. Idling the main looper then runs
        // the results that were posted to it.
        new GetDbEpgsTask(grid, Collections.singletonList(channel("gx", 1, false)), false, null, null).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The row for gx is read as the last row in the list.
        List<EPG> row = grid.getEpgGridInfoList().get(grid.getEpgGridInfoList().size() - 1).getEpgItem();
        // Seven entries, made of the three programmes plus four fillers.
        assertEquals(7, row.size());
        // Each entry stops where the next one starts, so no gap is left.
        for (int i = 1; i < row.size(); i++) assertEquals(row.get(i - 1).getStop(), row.get(i).getStart());
    }

    @Test
    public void dayScrollLeavesARowWithoutProgrammesEmpty() {
        // A plain activity is enough to inflate the row layout.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EpgGridViewHolder empty = new EpgGridViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_epg, new FrameLayout(activity), false));
        try {
            // A row with no programmes.
            empty.onBind(new EpgModel(new ArrayList<>(), 0, "ch1", new AccessCheck(channel("ch1", 1, false)), 1));
            // 86,400,000 ms is one day. The scroll must not add any entries to an empty row.
            empty.onScroll(new HorizontalScrollEvent(0, 86_400_000L, true));
            assertEquals(0, programmesShown(empty));
        } finally {
            // The holder is unregistered so it receives no events from later tests.
            empty.unregister();
        }
    }

    @Test
    public void unlockOpensTheLockedRowAndLeavesPaidRowsCovered() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Access 1 and locked, so the row shows the lock overlay.
        ChannelItem locked = channel("ch9", 1, true);
        // Access 0 and not locked, so the row shows the paid overlay.
        ChannelItem paid = channel("ch10", 0, false);
        EpgGridViewHolder lockedRow = new EpgGridViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_epg, parent, false));
        EpgGridViewHolder paidRow = new EpgGridViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_epg, parent, false));
        try {
            lockedRow.onBind(row("ch9", locked));
            paidRow.onBind(row("ch10", paid));
            assertEquals("Locked channel", overlay(lockedRow));
            assertEquals("Paid channel", overlay(paidRow));

            // The flag is set before the event is posted, because the row reads it through its
            // AccessCheck.
            locked.setTemporarilyUnlocked(true);
            EventBus.getDefault().post(new UnlockChannelEvent(locked));
            assertNull(overlay(lockedRow));
            // All three programmes from row() are now shown.
            assertEquals(3, programmesShown(lockedRow));
            // The paid row gets the same event but stays covered: the unlock changes only the lock
            // flag, not access 0.
            assertEquals("Paid channel", overlay(paidRow));
            assertEquals(0, programmesShown(paidRow));
        } finally {
            // Each holder and its programme adapter are unregistered from the default bus, so
            // neither outlives the test.
            for (EpgGridViewHolder holder : Arrays.asList(lockedRow, paidRow)) {
                EventBus.getDefault().unregister(holder);
                EventBus.getDefault().unregister(((RecyclerView) holder.getView().findViewById(R.id.singleEpgRecycler)).getAdapter());
            }
        }
    }

    public static class Selected {
        EpgSelectedEvent last;

        @Subscribe
        public void onSelected(EpgSelectedEvent event) {
            last = event;
        }
    }

    /**
     * An EpgGridActivity created and started, and the grid fragment in its container.
     */
    private static EpgGridFragment grid() {
        FragmentActivity activity = Robolectric.buildActivity(EpgGridActivity.class).create().start().get();
        return (EpgGridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.epg_activity_container);
    }

    /**
     * A channel with only its id, access and lock flag set.
     */
    private static ChannelItem channel(String id, int access, boolean locked) {
        ChannelItem c = new ChannelItem();
        c.setId(id);
        c.setAccess(access);
        c.setLocked(locked);
        return c;
    }

    /** Three programmes 0-1000-2000-3000 s, with the channel's own lock check and access. */
    private static EpgModel row(String id, ChannelItem channel) {
        // Each entry has its stop first and its start fourth.
        List<EPG> epgs = new ArrayList<>();
        for (long s = 0; s < 3000; s += 1000) epgs.add(new EPG(s + 1000, "", "P" + s, s, id, id, null, null));
        // The row's access comes from the channel itself, so an overlay follows the channel's
        // access value.
        return new EpgModel(epgs, 0, id, new AccessCheck(channel), channel.getAccess());
    }

    /**
     * Returns null when the overlay is hidden, so callers can tell a hidden overlay from visible
     * text.
     */
    private static String overlay(EpgGridViewHolder row) {
        TextView text = row.getView().findViewById(R.id.lockedChannelTextView);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The programme adapter's item count, used as the number of programmes the row shows.
     */
    private static int programmesShown(EpgGridViewHolder row) {
        return ((RecyclerView) row.getView().findViewById(R.id.singleEpgRecycler)).getAdapter().getItemCount();
    }
}
