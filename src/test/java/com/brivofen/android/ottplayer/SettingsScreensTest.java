/*
 * Robolectric tests of the GlobalSettingsActivity screens behind cards 5 to 13: PIN change,
 * default audio and the subtitle list, the unlock grid, the visibility grid, password change, the
 * clock and restore. open starts the activity on a card and screen returns the fragment or view it
 * shows; ok focuses a view and presses OK, fill types into the three fields both change screens
 * use, and reload loads the channels and settings again from the server. Each test puts the
 * server's data back in a finally block, so the tests that follow start from the same data.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.VerticalGridView;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment;
import com.brivofen.android.ottplayer.leanback.LanguageFormatterUtil;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.*;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.ToastUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 20: GlobalSettingsActivity's cards 5-13. Every test puts the stand-in's data back for the tests that follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class SettingsScreensTest {
    static final ChannelController CC = ChannelController.INSTANCE;

    /**
     * The view is focused first so the OK key reaches it; 700 ms let the action and any server
     * call finish.
     */
    static void ok(Host host, View v) throws Exception {
        v.requestFocus();
        host.settle(300);
        host.perform("key KEYCODE_DPAD_CENTER");
        host.settle(700);
    }

    /**
     * Card ids run in the order of the menu: 5 PIN, 6 to 8 choosers (6 is audio, 8 subtitles), 9
     * unlock, 10 visibility, 11 password, 12 clock, 13 restore.
     */
    static Object open(Host host, int card) throws Exception {
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), GlobalSettingsActivity.class).putExtra("card_id", card));
        host.settle(1000);
        return screen(host);
    }

    /** The settings screen shown: the container's fragment, or else its view. */
    static Object screen(Host host) {
        FragmentActivity a = (FragmentActivity) host.foreground();
        Object f = a.getSupportFragmentManager().findFragmentById(R.id.global_settings_container);
        // Some screens are fragments in the container; the others are views added as its first
        // child.
        return f != null ? f : ((FrameLayout) a.findViewById(R.id.global_settings_container)).getChildAt(0);
    }

    static List<String> titles(GuidedStepSupportFragment f) {
        List<String> titles = new ArrayList<>();
        for (GuidedAction a : f.getActions()) titles.add(a.getTitle().toString());
        return titles;
    }

    static List<String> languages(String... codes) {
        List<String> names = new ArrayList<>();
        // Codes go through the app's own formatter, so the expected titles match what is shown;
        // "Off" and "Default" pass through it as well.
        for (String code : codes) names.add(LanguageFormatterUtil.formatLanguage(code));
        return names;
    }

    static void assertToast(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    static void reload(Host host) throws Exception {
        // The callback's result is ignored; the 2 s settle lets the loading finish before the
        // caller reads CC.
        CC.loadChannels(ok -> Unit.INSTANCE);
        host.settle(2000);
    }

    @Test
    public void menuCardsOpenTheirScreensAndTheDefaultAudioPickIsSaved() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        try {
            host.perform("key KEYCODE_SETTINGS");
            host.settle(1000);
            Class<?>[] screens = {CustomChangePinView.class, ChannelSettingsChooserFragment.class,
                ChannelSettingsChooserFragment.class, ChannelSettingsChooserFragment.class, SettingsUnlockOptionsView.class,
                VisibilityGridView.class, ChangeUserPasswordView.class, TimeViewSettingsChooser.class, RestoreSettingsView.class};
            VerticalGridView cards = (VerticalGridView) host.find("settings_cards_grid");
            // One card per screen, nine in all.
            assertEquals(screens.length, cards.getAdapter().getItemCount());
            // Each screen opens over the last: the host cannot bring the menu back yet (onStart runs twice)
            for (int i = 0; i < screens.length; i++) {
                cards.findViewHolderForAdapterPosition(i).itemView.performClick();
                host.settle(1000);
                assertEquals(GlobalSettingsActivity.class, host.foreground().getClass());
                assertEquals(screens[i], screen(host).getClass());
                // i == 3 is card 8, the subtitles.
                if (i == 3) {  // subtitles: the stand-in's subtitle list, which has no French
                    assertEquals(languages("Off", "eng", "deu", "bul"), titles((GuidedStepSupportFragment) screen(host)));
                }
            }
            host.perform("click logout_btn_exit");  // closes the restore dialog and its screen

            // Default audio lists the stand-in's audio languages; a pick is saved on the server
            ChannelSettingsChooserFragment audio = (ChannelSettingsChooserFragment) open(host, 6);
            assertEquals(languages("Default", "eng", "deu", "fra", "bul"), titles(audio));
            Activity chooser = host.foreground();
            // Position 2 is "deu", after "Default" and "eng".
            audio.setSelectedActionPosition(2);
            ok(host, audio.getActionItemView(2));
            assertTrue(chooser.isFinishing() || chooser.isDestroyed());
            // The local value is reset before the reload, so getting "deu" back shows it came from
            // the server.
            CC.getDefaultSettings().setAudio("und");
            reload(host);
            assertEquals("deu", CC.getDefaultSettings().getAudio());
        } finally {
            // "und" is put back on the server whether or not the test passed.
            CC.getDefaultSettings().setAudio("und");
            MHApi.getInstance().saveGlobalSettings(CC.getDefaultSettings());
            host.settle(500);
        }
    }

    static void fill(Host host, int card, String old, String next, String repeat) throws Exception {
        // Opens the card only when no settings screen is in front; after a wrong entry the same
        // screen is still open and is filled again.
        if (!(host.foreground() instanceof GlobalSettingsActivity)) open(host, card);
        host.perform("text oldPinEditText " + old);
        host.perform("text newPinEditText " + next);
        host.perform("text repeatPinEditText " + repeat);
        ToastUtil.INSTANCE.setToastTimestamp(0);  // toasts closer than 2 s apart are dropped
        host.perform("click changePinViewButton");
        host.settle(1000);
    }

    @Test
    public void changePinNeedsTheOldPinAndTwoEqualNewOnesAndIsSavedOnTheServer() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        try {
            // The correct old PIN is 1234, so 0000 is rejected first, then two new PINs that
            // differ.
            fill(host, 5, "0000", "5678", "5678");
            assertToast(R.string.old_pin_not_valid);
            fill(host, 5, "1234", "5678", "5679");
            assertToast(R.string.new_pin_not_valid);
            fill(host, 5, "1234", "5678", "5678");
            assertToast(R.string.pin_change_succes);
            assertEquals(MainActivity.class, host.foreground().getClass());
            // ch9's lock now uses the new PIN.
            assertEquals("5678", CC.getChannelItemByID("ch9").getLockedPin());
            // The server checks the next change against the new PIN
            fill(host, 5, "5678", "1234", "1234");
            assertToast(R.string.pin_change_succes);
        } finally {
            // Puts PIN 1234 back on the server.
            MHApi.getInstance().saveUserPin(new GlobalChannelSettings("1234"));
            host.settle(500);
        }
    }

    @Test
    public void changePasswordShowsTheServersSubcodesAndTheNextLoginNeedsTheNewOne() throws Exception {
        Host host = TestApp.loggedIn("ben@tv.example", "ben1234");
        // Set only once the change has gone through, so finally changes the password back only
        // then.
        boolean changed = false;
        try {
            fill(host, 11, "wrong", "ben5678", "ben5678");
            assertToast(R.string.old_pass_dont_match);  // 200019
            fill(host, 11, "ben1234", "ben5678", "ben5679");
            assertToast(R.string.passwords_dont_match);  // 200003
            fill(host, 11, "ben1234", "ben5678", "ben5678");
            assertToast(R.string.account_pass_change_success);
            changed = true;
            assertEquals(MainActivity.class, host.foreground().getClass());

            host.startActivity(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
            host.settle(2000);
            host.perform("text login_view_username ben@tv.example");
            host.perform("text login_view_password ben1234");
            host.perform("click login_view_login_button");
            host.settle(2000);
            // The old password no longer logs in: login stays in front with a dialog, which is
            // dismissed before the retry.
            assertEquals(LoginActivity.class, host.foreground().getClass());
            host.dialog().dismiss();
            host.perform("text login_view_password ben5678");
            host.perform("click login_view_login_button");
            // The longer settle gives the full login time to reach the TV.
            host.settle(6000);
            assertEquals(MainActivity.class, host.foreground().getClass());
        } finally {
            if (changed) fill(host, 11, "ben5678", "ben1234", "ben1234");
        }
    }

    @Test
    public void visibilityAndLockTogglesAreSavedAndRestorePutsTheDefaultsBack() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        try {
            VisibilityGridView visibility = (VisibilityGridView) open(host, 10);
            // Position 1 is ch2; OK on it hides the channel.
            visibility.setSelectedPosition(1);
            host.settle(300);
            ok(host, visibility.findViewHolderForAdapterPosition(1).itemView);
            assertFalse(CC.getChannelItemByID("ch2").getIsVisible());
            host.perform("key KEYCODE_BACK");

            SettingsUnlockOptionsView lock = (SettingsUnlockOptionsView) open(host, 9);
            // The unlock grid is the first child of the view's channel grid container; OK at
            // position 2 locks ch3.
            VerticalGridView grid = (VerticalGridView) ((FrameLayout) lock.getView().findViewById(R.id.settings_channel_grid_container)).getChildAt(0);
            ok(host, grid.findViewHolderForAdapterPosition(2).itemView);
            assertTrue(CC.getChannelItemByID("ch3").isLocked());
            host.perform("key KEYCODE_BACK");

            // After the reload both changes remain, so they were saved on the server; the hidden
            // ch2 is also left out of the channel menu.
            reload(host);
            assertFalse(CC.getChannelItemByID("ch2").getIsVisible());
            assertFalse(CC.getChannelsForChannelMenu().contains(CC.getChannelItemByID("ch2")));
            assertTrue(CC.getChannelItemByID("ch3").isLocked());

            // Card 13 is restore; its OK brings back the defaults: all channels visible and only
            // ch9 and ch11 locked.
            open(host, 13);
            host.perform("click logout_btn_ok");
            host.settle(1500);
            reload(host);
            for (ChannelItem c : CC.getChannelsList()) {
                assertTrue(c.getId(), c.getIsVisible());
                assertEquals(c.getId(), Arrays.asList("ch9", "ch11").contains(c.getId()), c.isLocked());
            }
        } finally {
            // Writes the same defaults and saves them, in case the test stopped before restore
            // ran.
            for (ChannelItem c : CC.getChannelsList()) {
                c.setIsVisible(true);
                c.setLocked(Arrays.asList("ch9", "ch11").contains(c.getId()));
            }
            SettingsHelper.INSTANCE.saveSettingsOnServer();
            host.settle(500);
        }
    }

    @Test
    public void clockAlwaysOnShowsTheClockOnTheTvInTheChosenTimeZone() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        try {
            TimeViewSettingsChooser clock = (TimeViewSettingsChooser) open(host, 12);
            // Action 0 sets always-on; action 2 opens the list of time zones as sub-actions.
            ok(host, clock.getActionItemView(0));  // always on
            ok(host, clock.getActionItemView(2));  // time zone: opens the list of zones
            List<GuidedAction> zones = clock.getActions().get(2).getSubActions();
            int tokyo = 0;
            while (!zones.get(tokyo).getTitle().toString().equals("Asia/Tokyo")) tokyo++;
            VerticalGridView list = clock.getGuidedActionsStylist().getSubActionsGridView();
            // The row is selected first so its view exists and can be focused.
            list.setSelectedPosition(tokyo);
            host.settle(500);
            ok(host, list.findViewHolderForAdapterPosition(tokyo).itemView);
            host.perform("key KEYCODE_BACK");
            host.settle(500);

            assertEquals(MainActivity.class, host.foreground().getClass());
            TextView shown = (TextView) host.find("main_clock_text_view");
            assertEquals(View.VISIBLE, shown.getVisibility());
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            hhmm.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            long now = ServerTimeHelper.getCurrentTime();
            // Either the current or the previous minute passes, in case the minute changed between
            // drawing the clock and this check, for example at 12:00:00.
            assertTrue(shown.getText().toString(), Arrays.asList(hhmm.format(now), hhmm.format(now - 60_000))
                .contains(shown.getText().toString()));
        } finally {
            // Puts back the Europe/Sofia time zone and always-on off, and saves them on the
            // server.
            SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "Europe/Sofia").commit();
            CC.setClockAlwaysOn(false);
            SettingsHelper.INSTANCE.saveSettingsOnServer();
            host.settle(500);
        }
    }
}
