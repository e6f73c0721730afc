/*
 * Robolectric tests of the archive. After login, the menu key opens ChannelsMenuActivity, whose
 * browse fragment holds a CategoriesBrowseFragment with My shows first and the server's categories
 * after it by position. Selecting a header shows a rows fragment of EPG cards. The helpers read
 * header names, row titles and card items straight from the Leanback adapters. card and pressOk
 * scroll a row to a past or future programme, focus its card and press the centre key. The tests
 * check header order, playback of a past card, reminders on a future card, search on a held key,
 * and subcategory loading with a filled cache.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivity;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment;
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.search.SearchFragment;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.ToastUtil;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the archive by category with My shows first, its rows, OK and long OK on a card, most watched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class CategoriesArchiveTest {

    /**
     * Casts the foreground activity, so it throws ClassCastException if the menu is not what is
     * showing.
     */
    static BrowseSupportFragment menu(Host host) {
        ChannelsMenuActivity a = (ChannelsMenuActivity) host.foreground();
        return (BrowseSupportFragment) a.getSupportFragmentManager().findFragmentById(R.id.channel_list_browser_fragment);
    }

    /**
     * Reads the header name of each Row in adapter order, so a list compare checks both the names
     * and their order.
     */
    static List<String> headers(BrowseSupportFragment f) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.getAdapter().size(); i++) names.add(((Row) f.getAdapter().get(i)).getHeaderItem().getName());
        return names;
    }

    /**
     * Every row of the header's fragment must be a ListRow, since each one is cast.
     */
    static List<String> rowTitles(Fragment f) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter rows = ((RowsSupportFragment) f).getAdapter();
        for (int i = 0; i < rows.size(); i++) titles.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return titles;
    }

    /**
     * Reads the row's own ObjectAdapter rather than its views, so cards not yet laid out are
     * included.
     */
    static List<EPG> rowItems(Fragment f, int row) {
        List<EPG> items = new ArrayList<>();
        ObjectAdapter cards = ((ListRow) ((RowsSupportFragment) f).getAdapter().get(row)).getAdapter();
        for (int i = 0; i < cards.size(); i++) items.add((EPG) cards.get(i));
        return items;
    }

    /** The card of a programme of that row that started (past = true) or has not (past = false), scrolled into view. */
    static EpgCardView card(Host host, Fragment rowsFragment, int row, boolean past) throws Exception {
        RowsSupportFragment rows = (RowsSupportFragment) rowsFragment;
        List<EPG> items = rowItems(rows, row);
        for (int i = 0; i < items.size(); i++) {
            // A start at or before server time counts as past, so a programme starting this very
            // second is past; the first match in row order wins.
            if ((items.get(i).getStart() <= ServerTimeHelper.getCurrentTimeInSeconds()) == past) {
                // The grid is reached only through the row's view holder, so the row must already
                // be bound on screen.
                HorizontalGridView grid = ((ListRowPresenter.ViewHolder) rows.getRowViewHolder(row)).getGridView();
                grid.setSelectedPosition(i);
                // Selecting position i scrolls the grid, and the settle lets the view holder for i
                // be created before findViewHolderForAdapterPosition looks it up.
                host.settle(300);
                return (EpgCardView) grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails with a named message when the row has no programme of the wanted kind.
        throw new AssertionError("no " + (past ? "past" : "future") + " programme in row " + row);
    }

    static EPG pressOk(Host host, Fragment rows, int row, boolean past) throws Exception {
        EpgCardView card = card(host, rows, row, past);
        // Focus goes to the card first so the centre key reaches that card; the returned EPG is
        // the card's model, which callers compare with what the app did.
        card.requestFocus();
        host.settle(300);
        host.perform("key KEYCODE_DPAD_CENTER");
        host.settle(500);
        return card.getEpgModel();
    }

    @Test
    public void archiveListsMyShowsFirstThenCategoriesAndOkPlaysAPastProgramme() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        // The menu key on the TV opens the channel menu with the archive as its main fragment.
        host.perform("key KEYCODE_MENU");
        host.settle(1500);
        CategoriesBrowseFragment archive = (CategoriesBrowseFragment) menu(host).getMainFragment();
        assertEquals(Arrays.asList("My shows", "Movies", "TV Series", "News", "Kids", "Music", "Journalism",
            "Sport", "Other"), headers(archive));
        archive.setSelectedPosition(0);  // the archive reopens on the last category
        host.settle(1000);
        assertEquals(Arrays.asList("My shows"), rowTitles(archive.getMainFragment()));
        List<EPG> mine = rowItems(archive.getMainFragment(), 0);
        assertFalse(mine.isEmpty());
        // Only the three titles the backend has for this user's My shows may appear; an empty row
        // already failed above.
        for (EPG e : mine) assertTrue(Arrays.asList("Morning News", "Kitchen Stories", "The Long Road").contains(e.getTitle()));

        // Index 3 is News in the header list above.
        archive.setSelectedPosition(3);
        host.settle(1500);
        Fragment news = archive.getMainFragment();
        assertEquals(Arrays.asList("World", "Business"), rowTitles(news));
        // Row 1 is Business, so only its programmes may be in it.
        for (EPG e : rowItems(news, 1)) assertTrue(Arrays.asList("Market Watch", "Money Matters").contains(e.getTitle()));

        // Row 0 is World; a past programme plays on its channel from its start.
        EPG played = pressOk(host, news, 0, true);
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals(played.getChan_id(), ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());
        // The start is boxed as Long so assertEquals compares it with the controller's value by
        // equals.
        assertEquals(Long.valueOf(played.getStart()), ChannelController.INSTANCE.getCurrentChannel().getEpgStartSec());
    }

    @Test
    public void aSubcategoryAlreadyCachedStillLetsTheOthersLoad() throws Exception {
        // Resets the remembered category so the archive does not reopen on one left by another
        // test.
        ChannelController.INSTANCE.setCategoryPosition(0);
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        host.perform("key KEYCODE_MENU");
        host.settle(1500);
        CategoriesBrowseFragment archive = (CategoriesBrowseFragment) menu(host).getMainFragment();
        archive.setSelectedPosition(1);  // Movies: Action, Comedy, Drama
        host.settle(0);  // its rows fragment is shown and loads 200 ms after it resumes; Action has answered already
        CategoryRowsFragment movies = (CategoryRowsFragment) archive.getMainFragment();
        // Times are taken from server time so the cached entry falls around the present.
        long start = ServerTimeHelper.getCurrentTimeInSeconds() - 3600;
        // Fills the fragment's cache for subcategory 1001 while the other loads are still pending;
        // all three rows must still appear afterwards.
        movies.getCategoriesHelper().put(1001, Collections.singletonList(new EPG(start + 5400, "", "Fast Lane", start, "ch3", "ch3", "", null)));
        host.settle(1500);
        assertEquals(Arrays.asList("Action", "Comedy", "Drama"), rowTitles(movies));
    }

    @Test
    public void categoriesActivityOkOnAFutureCardRemindsLongOkSearchesItsTitleAndMostWatchedHasCategoryRows() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        // Entered from outside the app (exported)
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class));
        host.settle(1500);
        CategoriesBrowseFragment archive = (CategoriesBrowseFragment) ((CategoriesActivity) host.foreground())
            .getSupportFragmentManager().findFragmentById(R.id.categories_activity_container);
        assertEquals("My shows", headers(archive).get(0));
        // Header 7; its row 0 must hold a future programme, or card() fails.
        archive.setSelectedPosition(7);
        host.settle(1500);
        // Zeroing ToastUtil's timestamp lifts its throttle, so the next toast shows at once and
        // can be read.
        ToastUtil.INSTANCE.setToastTimestamp(0);
        pressOk(host, archive.getMainFragment(), 0, false);
        assertEquals(host.foreground().getString(R.string.reminder_added), ShadowToast.getTextOfLatestToast());
        ToastUtil.INSTANCE.setToastTimestamp(0);
        pressOk(host, archive.getMainFragment(), 0, false);  // the same card again
        assertEquals(host.foreground().getString(R.string.reminder_removed), ShadowToast.getTextOfLatestToast());

        // Long OK: the centre key held (a repeated press) and released
        EpgCardView card = card(host, archive.getMainFragment(), 0, true);
        card.requestFocus();
        host.settle(300);
        // All three events share the down time t; the second down has repeat count 1, which marks
        // a held key, and the up comes 600 ms after the first down.
        long t = SystemClock.uptimeMillis();
        for (KeyEvent e : new KeyEvent[] {new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0),
                new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1),
                new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0)}) {
            // Dispatched directly to the foreground activity, so each event's repeat count and
            // times arrive as built.
            host.foreground().dispatchKeyEvent(e);
        }
        // The long press turns the menu's main fragment into a SearchFragment, and every result in
        // its first row must share the card's title.
        host.settle(2500);
        SearchFragment search = (SearchFragment) menu(host).getMainFragment();
        List<EPG> found = rowItems(search.getRowsSupportFragment(), 0);
        assertFalse(found.isEmpty());
        for (EPG e : found) assertEquals(card.getEpgModel().getTitle(), e.getTitle());

        menu(host).setSelectedPosition(2);  // most watched
        host.settle(1500);
        assertEquals(Arrays.asList("Movies", "TV Series", "News", "Kids", "Music", "Journalism", "Sport", "Other"),
            rowTitles(menu(host).getMainFragment()));
        // Row 2 is News in this list; each card in it must have major id 110.
        for (EPG e : rowItems(menu(host).getMainFragment(), 2)) assertEquals(110, e.getMajorId());
    }

    @Test
    public void myShowsComesFirstThenTheServersCategoriesByPosition() throws Exception {
        // A server that sends the categories out of position order
        String json = "{\"data\":{\"7\":{\"id\":7,\"name\":\"Third\",\"position\":3,\"subcategories\":[]},"
            + "\"5\":{\"id\":5,\"name\":\"First\",\"position\":1,\"subcategories\":[]},"
            + "\"6\":{\"id\":6,\"name\":\"Second\",\"position\":2,\"subcategories\":[]}}}";
        // Port 0 lets the OS pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only paths ending in /categories get the category JSON; every other request gets an
            // empty object.
            byte[] body = (ex.getRequestURI().getPath().endsWith("/categories") ? json : "{}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // Points MHApi at this server for the activity built below.
            MHApi.init("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/", true);
            ChannelController.INSTANCE.setCategoryPosition(0);
            // setup() runs create, start and resume, so the fragment starts loading.
            CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
            CategoriesBrowseFragment archive = (CategoriesBrowseFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.categories_activity_container);
            // Polls up to 100 times, 50 ms apart (about 5 s), until the adapter exists and has at
            // least four headers: My shows plus the three categories.
            for (int i = 0; i < 100 && (archive.getAdapter() == null || archive.getAdapter().size() < 4); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The JSON lists Third, First, Second, but the headers follow positions 1, 2, 3.
            assertEquals(Arrays.asList("My shows", "First", "Second", "Third"), headers(archive));
        } finally {
            server.stop(0);
        }
    }
}
