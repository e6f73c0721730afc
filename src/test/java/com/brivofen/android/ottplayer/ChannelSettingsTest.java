/*
 * Changes channel settings and the clock setting for a logged-in user and saves them with
 * SettingsHelper. It then checks the lock kept in the launcher database, and empties and reloads
 * the channel list to see every setting come back from the server. The finally block makes all
 * channels visible, locks only ch9 and ch11 and saves again, because the server keeps these
 * settings for later tests in the JVM.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings the controller holds: sent by SettingsHelper, kept by the stand-in, applied on the next load. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ChannelSettingsTest {
    private static final ChannelController CC = ChannelController.INSTANCE;

    private static ChannelItem ch(String id) {
        return CC.getChannelItemByID(id);
    }

    private static void reload(Host host) throws Exception {
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
        // A one-element array lets the lambda record the result, since Java lambdas cannot assign
        // a local variable.
        boolean[] loaded = {false};
        // Returning Unit.INSTANCE satisfies the Kotlin function type from Java.
        CC.loadChannels(ok -> { loaded[0] = ok; return Unit.INSTANCE; });
        host.settle(1500);
        // Fails when the load reports false or has not called back within the settle.
        assertTrue(loaded[0]);
    }

    @After
    public void forgetChannels() throws Exception {
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
    }

    @Test
    public void savedSettingsComeBackOnTheNextLoad() throws Exception {
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
        Host host = TestApp.loggedIn("ben@tv.example", "ben1234");
        try {
            ch("ch2").setIsVisible(false);
            ch("ch1").setLocked(true);
            ch("ch3").setAudio("deu");
            ch("ch3").setAudioIsChangedByUser(true);
            CC.setClockAlwaysOn(true);
            CC.temporaryUnlockChannelsWithSamePin("ch9"); // ch1, ch9 and ch11 share ben's PIN
            assertFalse(ch("ch1").isLocked());

            // Saved while ch1 is only temporarily unlocked, so the save must store its set lock.
            SettingsHelper.INSTANCE.saveSettingsOnServer();
            host.settle(1000);
            // The launcher's table keeps the lock as set, not the temporary unlock.
            boolean[] lockedInDb = {false};
            // The database answers through a callback, and the settle after it lets that run
            // before the flag is read.
            DBManager.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getChannel("ch1", m -> { lockedInDb[0] = m.isLocked(); return Unit.INSTANCE; });
            host.settle(300);
            assertTrue(lockedInDb[0]);

            reload(host);
            assertFalse(ch("ch2").getIsVisible());
            assertNull(ch("ch2").getChannelNumber());
            // ch3 is number 2 because the hidden ch2 no longer takes a number.
            assertEquals(Integer.valueOf(2), ch("ch3").getChannelNumber());
            assertTrue(ch("ch1").isLocked());
            assertEquals("deu", ch("ch3").getAudio());
            assertTrue(ch("ch3").getAudioIsChangedByUser());
            // ch4 was not changed, so the flag must not spread to other channels.
            assertFalse(ch("ch4").getAudioIsChangedByUser());
            assertEquals(Boolean.TRUE, CC.isClockAlwaysOn());
        } finally {
            // Back to the stand-in's data for the tests that follow in this JVM.
            for (ChannelItem c : CC.getChannelsList()) {
                c.setIsVisible(true);
                // ch9 and ch11 are the locked channels in the backend's data; every other channel
                // is unlocked.
                c.setLocked("ch9".equals(c.getId()) || "ch11".equals(c.getId()));
                c.setAudioIsChangedByUser(false);
            }
            CC.setClockAlwaysOn(false);
            SettingsHelper.INSTANCE.saveSettingsOnServer();
            host.settle(1000);
        }
    }
}
