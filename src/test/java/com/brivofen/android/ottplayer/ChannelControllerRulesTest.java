/*
 * Checks ChannelController's channel rules without a server. setChannels writes the controller's
 * private static channels field by reflection and clears the current channel and the clock
 * setting. The tests then check how a PIN unlock spreads, and which channels get numbers, menu
 * places and categories. They also check which programmes pass the visibility and lock filter. The
 * @After method empties the list again because the controller is shared by every test in the JVM;
 * other test classes call setChannels for the same reset.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.start.Host;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ChannelController rules the menus, the guide and the player rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ChannelControllerRulesTest {
    private static final ChannelController CC = ChannelController.INSTANCE;

    /** Puts these channels in the controller, as after a load; an empty list is a fresh process (the TV loads them). */
    static void setChannels(List<ChannelItem> items) throws Exception {
        // set with a null receiver works only because the field is static; Arrays.asList lists are
        // fixed-size, so a new ArrayList is stored.
        Field f = ChannelController.class.getDeclaredField("channels");
        f.setAccessible(true);
        f.set(null, new ArrayList<>(items));
        CC.setCurrentChannel(null);
        CC.setClockAlwaysOn(null);
    }

    /** The controller outlives a test in this JVM: leave it as a fresh process has it. */
    @After
    public void forgetChannels() throws Exception {
        setChannels(new ArrayList<>());
    }

    /**
     * Builds a channel with only the fields these rules read.
     */
    private static ChannelItem item(String id, long category, boolean visible, boolean locked, String pin) {
        ChannelItem c = new ChannelItem();
        c.setId(id);
        c.setCategory(category);
        c.setIsVisible(visible);
        c.setLocked(locked);
        c.setLockedPin(pin);
        return c;
    }

    @Test
    public void pinUnlocksEveryLockedChannelWithThatPinAndNoOther() throws Exception {
        ChannelItem a = item("a", 0, true, true, "1111");
        ChannelItem b = item("b", 0, false, true, "1111");
        ChannelItem c = item("c", 0, true, true, "2222");
        ChannelItem d = item("d", 0, true, false, "1111");
        setChannels(Arrays.asList(a, b, c, d));

        // Channels sharing a's PIN 1111 unlock even when hidden (b), a different PIN stays locked
        // (c), and a channel that was never locked (d) is not marked temporarily unlocked.
        CC.temporaryUnlockChannelsWithSamePin("a");

        assertFalse(a.isLocked());
        assertFalse(b.isLocked());
        assertTrue(c.isLocked());
        assertFalse(d.isTemporarilyUnlocked());
        // A new lock setting ends the temporary unlock.
        a.setLocked(true);
        assertTrue(a.isLocked());
    }

    @Test
    public void visibleChannelsAreNumberedAndGiveTheCategories() throws Exception {
        ChannelItem a = item("a", 50, true, false, "1");
        ChannelItem hidden = item("h", 400, false, false, "1");
        ChannelItem onlyHidden = item("o", 500, false, false, "1");
        ChannelItem c = item("c", 400, true, false, "1");
        ChannelItem d = item("d", 50, true, true, "1");
        setChannels(Arrays.asList(a, hidden, onlyHidden, c, d));

        // Only visible channels make the menu, in list order; d is locked and still included.
        assertEquals(Arrays.asList(a, c, d), CC.getChannelsForChannelMenu());
        // Numbers start at 1 and count only visible channels, so c is 2 though it is fourth in the
        // list.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(a.getChannelNumber(), c.getChannelNumber(), d.getChannelNumber()));
        assertNull(hidden.getChannelNumber());
        // -1 marks a channel outside the menu; d's 2 is its zero-based menu position.
        assertEquals(-1, CC.getChannelIndex(hidden));
        assertEquals(2, CC.getChannelIndex(d));

        List<ChannelCategoryWrapper> categories = CC.getCategoriesProperty();
        // Categories come from visible channels only: 500 has only a hidden channel, so two
        // remain, 50 before 400.
        assertEquals(2, categories.size());
        assertEquals("50", categories.get(0).getCategoryId());
        assertEquals("Movies", categories.get(0).getName());
        assertEquals("News", categories.get(1).getName());
        // Each read hands out a fresh list, so a caller's own entries stay out of the next one.
        categories.add(0, new ChannelCategoryWrapper());
        assertEquals(2, CC.getCategories().size());
    }

    @Test
    public void showsOnlyOfKnownVisibleAndUnlockedChannels() throws Exception {
        ChannelItem open = item("open", 0, true, false, "1");
        ChannelItem hidden = item("hidden", 0, false, false, "1");
        ChannelItem locked = item("locked", 0, true, true, "1");
        ChannelItem unlocked = item("unlocked", 0, true, true, "2");
        setChannels(Arrays.asList(open, hidden, locked, unlocked));
        // Unlocks only the channel whose PIN is 2.
        CC.temporaryUnlockChannelsWithSamePin("unlocked");

        List<EPG> epgs = new ArrayList<>();
        for (String id : new String[] {"open", "hidden", "locked", "unlocked", "unknown"}) {
            EPG e = new EPG();
            e.setChan_id(id);
            epgs.add(e);
        }
        List<EPG> shown = CC.getVisibleAndUnlockedChannelsShows(epgs);
        // Kept: open and unlocked, in input order; dropped: hidden, still locked, and an id the
        // controller does not know.
        assertEquals(Arrays.asList(epgs.get(0), epgs.get(3)), shown);
    }
}
