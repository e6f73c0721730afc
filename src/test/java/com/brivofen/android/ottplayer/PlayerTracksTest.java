/*
 * Logs in and opens the audio, captions and quality choosers with their media keys, reading each
 * one's titles and checked mark. It checks that an audio pick closes the chooser, is stored on the
 * channel and survives a zap away and back. New defaults posted with DefaultSettingsChangedEvent
 * apply only where nothing was picked. A quality pick is checked against the height of the format
 * the player has selected.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 12: the choosers list the stream's tracks; a pick is applied and kept per channel; defaults apply where none was picked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class PlayerTracksTest {
    /**
     * Set at the start of the test; chooser, zap and playingHeight use these fields.
     */
    private Host host;
    private MainActivity tv;

    /** The chooser the key opens: its titles, with the checked one marked "*"; closed again with Back. */
    private List<String> chooser(String key) throws Exception {
        // The key opens the chooser, which is read from the current GuidedStepSupportFragment.
        host.perform("key KEYCODE_" + key);
        List<String> titles = new ArrayList<>();
        for (GuidedAction a : GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(tv.getSupportFragmentManager()).getActions()) {
            titles.add(a.getTitle() + (a.isChecked() ? "*" : ""));
        }
        // Back closes the chooser, so the next key opens a new one.
        host.perform("key KEYCODE_BACK");
        return titles;
    }

    private void zap(String key) throws Exception {
        host.perform("key KEYCODE_CHANNEL_" + key);
        // Gives the new channel time to start.
        host.settle(1000);
    }

    @Test
    public void pickIsAppliedAndKeptPerChannelDefaultsApplyWhereNoneWasPicked() throws Exception {
        host = TestApp.loggedIn("anna@tv.example", "anna1234");
        tv = (MainActivity) host.foreground();
        // With nothing picked, the first entry of each chooser is checked.
        assertEquals(Arrays.asList("English*", "German", "French", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));
        assertEquals(Arrays.asList("Off*", "English", "German", "Bulgarian"), chooser("CAPTIONS"));
        assertEquals(Arrays.asList("Auto*", "1080p", "720p", "576p"), chooser("TV_ZOOM_MODE"));

        // The chooser opens on English, so one step down selects German.
        host.perform("key KEYCODE_MEDIA_AUDIO_TRACK");
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_CENTER");
        // Picking closes the chooser.
        assertNull(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(tv.getSupportFragmentManager()));
        // The pick is stored on ch1 as the code deu.
        assertEquals("deu", ChannelController.INSTANCE.getChannelItemByID("ch1").getAudio());
        assertEquals(Arrays.asList("English", "German*", "French", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));
        // ch2 has no pick and shows English.
        zap("UP");
        assertEquals(Arrays.asList("English*", "German", "French", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));
        // Back on ch1, the German pick is still checked.
        zap("DOWN");
        assertEquals(Arrays.asList("English", "German*", "French", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));

        // New defaults: ch1 keeps its picked audio and takes the default subtitles; ch2 takes both.
        ChannelController.INSTANCE.getDefaultSettings().setAudio("fra");
        // The new defaults are French audio and Bulgarian subtitles.
        ChannelController.INSTANCE.getDefaultSettings().setSubtitles("bul");
        EventBus.getDefault().post(new DefaultSettingsChangedEvent());
        host.settle(500);
        // ch1 keeps its picked German audio.
        assertEquals(Arrays.asList("English", "German*", "French", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));
        // ch1 had no subtitle pick, so the new default Bulgarian applies.
        assertEquals(Arrays.asList("Off", "English", "German", "Bulgarian*"), chooser("CAPTIONS"));
        zap("UP");
        // ch2 had no pick at all, so it takes the new French default.
        assertEquals(Arrays.asList("English", "German", "French*", "Bulgarian"), chooser("MEDIA_AUDIO_TRACK"));

        // A pick in the group already picked from switches what the player plays (the chooser opens on the checked one)
        host.perform("key KEYCODE_TV_ZOOM_MODE");
        // Two steps down from Auto selects 720p.
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_CENTER");
        host.settle(500);
        assertEquals(720, playingHeight());
        host.perform("key KEYCODE_TV_ZOOM_MODE");
        // The chooser opens on the checked 720p, so one step down selects 576p.
        host.perform("key KEYCODE_DPAD_DOWN");
        host.perform("key KEYCODE_DPAD_CENTER");
        host.settle(500);
        assertEquals(576, playingHeight());
    }

    /**
     * Reads the private player through reflection. It returns the first selected format with a
     * positive height, or 0 if there is none.
     */
    private int playingHeight() throws Exception {
        Field field = PlaybackFragment.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(tv.getSupportFragmentManager().findFragmentById(R.id.main_playback_container));
        TrackSelectionArray selections = player.getCurrentTrackSelections();
        for (int i = 0; i < selections.length; i++) {
            ExoTrackSelection s = (ExoTrackSelection) selections.get(i);
            // Only a video format has a height above 0 here, so audio and text selections are
            // skipped.
            if (s != null && s.getSelectedFormat().height > 0) return s.getSelectedFormat().height;
        }
        return 0;
    }
}
