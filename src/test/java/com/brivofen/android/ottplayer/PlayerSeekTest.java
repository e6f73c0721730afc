/*
 * Logs in, then sends media pause and play keys to MainActivity and checks that CustomPauseView
 * flashes the matching icon and is hidden 300 ms later. It then takes ch3's last finished
 * programme from the database and plays it from its start. It reads the seek provider from
 * PlaybackFragment's private glue through reflection, checks that its positions span the programme
 * and that its thumbnails come from getThumbForVod. Finally it enters seeking and expects a bitmap
 * in the thumbnail row.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPauseView;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackSeekDataProvider;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import com.brivofen.android.ottplayer.utils.PlayEpgUtilKt;
import java.lang.reflect.Field;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 13: pause and play flash their icon; a programme played from its start seeks with thumbnails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class PlayerSeekTest {

    /**
     * A depth-first search returning the first view of the type, checking a parent before its
     * children. It returns null when none matches.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pausePlayFlashAndPastProgrammeSeeksWithThumbnails() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        MainActivity tv = (MainActivity) host.foreground();
        CustomPauseView pauseView = first(tv.getWindow().getDecorView(), CustomPauseView.class);
        ImageView icon = pauseView.findViewById(R.id.playImageView);
        // The host ends animations at their first frame, so the flash is seen as the key is handled.
        String[] keys = {"MEDIA_PAUSE", "MEDIA_PLAY"};
        // Each icon pairs by index with the key that should show it.
        int[] icons = {R.drawable.pause_big, R.drawable.play_big};
        for (int i = 0; i < keys.length; i++) {
            long now = SystemClock.uptimeMillis();
            tv.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + keys[i]), 0));
            assertEquals(View.VISIBLE, pauseView.getVisibility());
            // The Robolectric shadow records which resource the drawable was created from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // After 300 ms the flash is over and the view is gone.
            host.perform("wait 300");
            assertEquals(View.GONE, pauseView.getVisibility());
        }

        long now = ServerTimeHelper.getCurrentTimeInSeconds();
        EpgDbModel past = null;
        // The list is sorted ascending, so the loop ends on the latest programme whose stop is at
        // or before now. past stays null if there is none.
        for (EpgDbModel epg : DBManager.Companion.getInstance(tv).getSortedEpgsAsc(Collections.singletonList("ch3"), now).get("ch3")) {
            if (epg.getStop() <= now) past = epg;
        }
        PlayEpgUtilKt.playEpg(tv, "ch3", past.getStart());
        // Gives playback and the seek provider time to set up.
        host.settle(2000);
        PlaybackFragment playback = (PlaybackFragment) tv.getSupportFragmentManager().findFragmentById(R.id.main_playback_container);
        // glue is private, so it is read through reflection.
        Field glue = PlaybackFragment.class.getDeclaredField("glue");
        glue.setAccessible(true);
        PlaybackSeekDataProvider seek = ((PlaybackTransportControlGlue<?>) glue.get(playback)).getSeekProvider();
        long[] positions = seek.getSeekPositions();
        // Positions are in milliseconds, and positions[1] is the allowed shortfall. For example, a
        // 3600 s programme is 3,600,000 ms; with positions[1] at 10,000, the last position must be
        // at least 3,590,000.
        assertTrue(positions[positions.length - 1] >= (past.getStop() - past.getStart()) * 1000 - positions[1]);
        // the picture of the programme at its start plus the position
        assertEquals(ChannelController.INSTANCE.getThumbForVod("ch3", past.getStart() + positions[2] / 1000),
            ((CustomPlaybackSeekDataProvider) seek).getThumbUriAt().invoke(positions[2]));

        // Centre then right starts seeking, which shows the thumbnail row.
        host.perform("key KEYCODE_DPAD_CENTER");
        host.perform("key KEYCODE_DPAD_RIGHT");
        // Gives the thumbnails time to load.
        host.settle(1000);
        ViewGroup thumbs = (ViewGroup) host.find("thumbs_row");
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        Bitmap shown = null;
        // The loop stops at the first thumbnail that holds a bitmap.
        for (int i = 0; i < thumbs.getChildCount() && shown == null; i++) {
            ImageView thumb = (ImageView) thumbs.getChildAt(i);
            if (thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                shown = ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap();
            }
        }
        assertNotNull(shown);
    }
}
