/*
 * Robolectric test of programme search: in the channels menu after the search key, and in
 * SearchActivity when it is started with a programme title. It hides one channel, types a query
 * too short to search and then a longer one, and checks that every result is a started programme
 * on an allowed channel. From SearchActivity it presses OK on the first card and checks what the
 * TV then plays. results reads the cards of the first row of a SearchFragment.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.search.SearchActivity;
import com.brivofen.android.ottplayer.search.SearchFragment;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 19: search in the menu (3+ characters; started programmes of visible unlocked channels) and SearchActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class SearchResultsTest {

    /**
     * Assumes the results are the first row and every card is an EPG; another type fails the cast.
     */
    static List<EPG> results(SearchFragment f) {
        List<EPG> items = new ArrayList<>();
        ObjectAdapter cards = ((ListRow) f.getRowsSupportFragment().getAdapter().get(0)).getAdapter();
        for (int i = 0; i < cards.size(); i++) items.add((EPG) cards.get(i));
        return items;
    }

    @Test
    public void searchNeedsThreeCharactersListsStartedProgrammesOfVisibleUnlockedChannelsAndOkPlaysOne() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        // "night": Night Shift on ch3, ch9 and ch11 (both locked), Football Tonight on ch4 (hidden here) and ch10
        ChannelController.INSTANCE.getChannelItemByID("ch4").setIsVisible(false);
        host.perform("key KEYCODE_SEARCH");
        host.settle(1000);
        SearchFragment search = (SearchFragment) ((BrowseSupportFragment) ((ChannelsMenuActivity) host.foreground())
            .getSupportFragmentManager().findFragmentById(R.id.channel_list_browser_fragment)).getMainFragment();
        // Two characters start no search, so the fragment still has no results.
        host.perform("text lb_search_text_editor Fo");
        host.settle(1500);
        assertFalse(search.hasResults());

        host.perform("text lb_search_text_editor night");
        host.settle(2500);
        List<EPG> found = results(search);
        assertFalse(found.isEmpty());
        for (EPG e : found) {
            assertTrue(e.getChan_id(), Arrays.asList("ch3", "ch10").contains(e.getChan_id()));
            // No programme that has yet to start is listed.
            assertTrue(e.getStart() <= ServerTimeHelper.getCurrentTimeInSeconds());
        }

        // Entered from outside the app with a programme's title: its exact-title results; OK plays one
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
            .putExtra("epgTitle", "Night Shift"));
        host.settle(2500);
        SearchFragment exact = ((SearchActivity) host.foreground()).getFragment();
        List<EPG> titled = results(exact);
        assertFalse(titled.isEmpty());
        // Every result's title matches the title passed in exactly.
        for (EPG e : titled) assertEquals("Night Shift", e.getTitle());
        // The first result has started (results are newest first); OK on its card plays it
        EPG played = titled.get(0);
        // The first child of the row's grid view is the card of the first result.
        View card = ((ListRowPresenter.ViewHolder) exact.getRowsSupportFragment().getRowViewHolder(0)).getGridView().getChildAt(0);
        // Focus is given to that card so the OK key lands on it.
        card.requestFocus();
        host.settle(300);
        host.perform("key KEYCODE_DPAD_CENTER");
        host.settle(500);
        assertEquals(MainActivity.class, host.foreground().getClass());
        assertEquals(played.getChan_id(), ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId());
        // Playback starts at the programme's start, not live.
        assertEquals(Long.valueOf(played.getStart()), ChannelController.INSTANCE.getCurrentChannel().getEpgStartSec());
    }
}
