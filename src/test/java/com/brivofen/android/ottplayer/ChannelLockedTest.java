/*
 * Drives the TV after login. It zaps down to a locked channel and checks that the PIN container
 * shows over it, and that down and up zap away and back. A wrong PIN only toasts, while the right
 * PIN plays the channel and lets another channel with the same PIN play without the PIN screen.
 * The channel list is emptied before login and after the test, so the controller loads channels
 * from the backend afresh.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the PIN screen over a locked channel of the TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class ChannelLockedTest {
    private Host host;

    private static String playing() {
        return ChannelController.INSTANCE.getCurrentChannel().getChannelInfo().getId();
    }

    private boolean pinScreenShown() {
        // Counts as shown only when exactly VISIBLE; INVISIBLE and GONE both count as hidden.
        return host.find("main_locked_channel_container").getVisibility() == View.VISIBLE;
    }

    private void zapDownTo(String id) throws Exception {
        // At most 12 channel-down presses; the assert after the loop fails if the channel never
        // came up.
        for (int i = 0; i < 12 && !id.equals(playing()); i++) host.perform("key KEYCODE_CHANNEL_DOWN");
        assertEquals(id, playing());
    }

    private void typePin(String pin) throws Exception {
        // Each digit becomes a key name such as KEYCODE_1, so the PIN must be digits only.
        for (char digit : pin.toCharArray()) host.perform("key KEYCODE_" + digit);
    }

    @After
    public void forgetChannels() throws Exception {
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
    }

    @Test
    public void rightPinUnlocksChannelsWithThatPinWrongPinToastsUpDownZapAway() throws Exception {
        ChannelControllerRulesTest.setChannels(new ArrayList<>());
        host = TestApp.loggedIn("anna@tv.example", "anna1234");
        assertFalse(pinScreenShown());

        zapDownTo("ch11");
        assertTrue(pinScreenShown());
        // D-pad down zaps to the next lower channel, here ch10, and clears the PIN screen.
        host.perform("key KEYCODE_DPAD_DOWN");
        assertEquals("ch10", playing());
        assertFalse(pinScreenShown());
        host.perform("key KEYCODE_DPAD_UP");
        assertEquals("ch11", playing());
        assertTrue(pinScreenShown());

        typePin("9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(pinScreenShown());
        host.settle(2100); // toasts are throttled to one per 2 s
        typePin("1234");
        assertEquals("Channel unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals("ch11", playing());
        assertFalse(pinScreenShown());

        // ch9 has the same PIN: it plays at once.
        zapDownTo("ch9");
        assertFalse(pinScreenShown());
    }
}
