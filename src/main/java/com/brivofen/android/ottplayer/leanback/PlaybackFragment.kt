/*
 * Plays channel streams with ExoPlayer inside leanback's transport controls, bridging the two
 * through ExoPlayerAdapter and PlayerGlue. onCreate must run before any other method, because it
 * builds the lateinit player, track selector, TrackSelectionHelper and glue. play() resets the
 * per-stream state (channel, epgStartSec, epgEndSec, appliedTrackGroups) and loads an HLS source.
 * The player listener then forwards ExoPlayer events to the adapter's leanback callbacks and
 * applies the channel's track choices once per stream. For a programme, a guide lookup supplies
 * its end, so the duration and the seek thumbnails work even when the stream gives no length.
 */
package com.brivofen.android.ottplayer.leanback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackRowPresenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPauseView
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackSeekDataProvider
import com.brivofen.android.ottplayer.model.ChannelItem
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/**
 * The TV's player: ExoPlayer under leanback's transport controls. It plays a channel live, or a
 * programme from its start (catch-up, with seek thumbnails), applies the channel's track choices
 * through TrackSelectionHelper and offers the audio, subtitle and resolution choosers.
 */
class PlaybackFragment : VideoSupportFragment() {

    /**
     * TrackSelectionHelper calls this after a selection changes; changedByUser tells a pick from
     * the chooser apart from one applied from stored settings.
     */
    interface OnTrackSelectedListener {
        fun onTrackUpdated(changedByUser: Boolean, channel: ChannelItem?)
    }

    /**
     * The same selector is given to the player and to TrackSelectionHelper, so the helper's
     * overrides change what the player plays.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var player: SimpleExoPlayer
    private lateinit var trackSelectionHelper: TrackSelectionHelper
    private lateinit var playerAdapter: ExoPlayerAdapter
    private lateinit var glue: PlayerGlue
    /**
     * Tied to the view: created in onViewCreated and cleared in onDestroyView, so play and pause
     * may find it null.
     */
    private var pauseView: CustomPauseView? = null
    /**
     * The glue's secondary-actions row, handed over in onCreateSecondaryActions; until then
     * updateSettingsActions does nothing.
     */
    private var secondaryActions: ArrayObjectAdapter? = null
    /**
     * Built once in onCreate and matched against in onActionClicked, so these instances must be
     * the ones added to the row.
     */
    private lateinit var audioAction: Action
    private lateinit var subtitlesAction: Action
    private lateinit var resolutionAction: Action

    /**
     * Null before play() and after stop(); the track methods return early while it is null.
     */
    private var channel: ChannelItem? = null
    /**
     * Programme start in seconds, or null for live; it decides seeking, the supported actions, the
     * duration fallback and whether thumbnails are set up.
     */
    private var epgStartSec: Long? = null
    /**
     * Compared by identity in onTracksChanged; play() resets it so that the next stream's tracks
     * are applied again.
     */
    private var appliedTrackGroups: TrackGroupArray? = null

    /**
     * The address the player was last given.
     */
    var streamUrl: String? = null
        private set

    /**
     * The end (s) of the programme played from its start, once read from the guide; null live.
     */
    var epgEndSec: Long? = null
        private set

    private val trackSelectedListener = object : OnTrackSelectedListener {
        override fun onTrackUpdated(changedByUser: Boolean, channel: ChannelItem?) {
            // A pick is stored on the channel by TrackSelectionHelper; keep it on the server too.
            if (changedByUser) {
                // Only user picks are sent to the server; choices applied from settings are
                // already stored.
                SettingsHelper.saveSettingsOnServer()
            }
            // Runs for every change, so the button labels always show the tracks now playing.
            updateSettingsActions()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // The channel's choices are applied once per loaded stream. Applying them changes the
            // selection, which calls this again with the same groups.
            if (trackGroups.isEmpty || trackGroups === appliedTrackGroups) {
                return
            }
            // Recorded before applying, so the callback that applying causes is stopped by the
            // identity check above.
            appliedTrackGroups = trackGroups
            applyTrackSettings()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // A new timeline can bring the first known duration, which setUpSeekThumbnails needs
            // above zero.
            playerAdapter.onStateChanged()
            setUpSeekThumbnails()
        }

        override fun onPlaybackStateChanged(state: Int) {
            playerAdapter.onStateChanged()
            if (state == Player.STATE_READY) {
                setUpSeekThumbnails()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // callback is null until the glue is attached to the adapter, hence the safe calls.
            playerAdapter.callback?.onPlayStateChanged(playerAdapter)
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // The ExoPlaybackException type constant is passed on as leanback's error code.
            playerAdapter.callback?.onError(playerAdapter, error.type, error.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        // One factory is shared, so adaptive selections made by the helper behave like the
        // selector's own.
        val adaptiveFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(context, adaptiveFactory)
        player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        player.addListener(playerListener)
        trackSelectionHelper = TrackSelectionHelper(trackSelector, adaptiveFactory)
        trackSelectionHelper.setOnTrackSelectedListener(trackSelectedListener)

        audioAction = Action(ACTION_AUDIO, getString(R.string.player_action_audio), null, context.getDrawable(R.drawable.ic_audio_big))
        subtitlesAction = Action(ACTION_SUBTITLES, getString(R.string.player_action_subtitles), null, context.getDrawable(R.drawable.ic_sub_big))
        resolutionAction = Action(ACTION_RESOLUTION, getString(R.string.player_action_resolution), null, context.getDrawable(R.drawable.ic_display_big))

        playerAdapter = ExoPlayerAdapter()
        glue = PlayerGlue(context, playerAdapter)
        // Attaching the host connects the glue's controls row to this fragment and the adapter to
        // its callbacks.
        glue.host = VideoSupportFragmentGlueHost(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // surfaceView belongs to VideoSupportFragment; it is cleared in onDestroyView, so the
        // player outlives the view and is attached again on recreation.
        player.setVideoSurfaceView(surfaceView)
        // CustomPauseView can only be built in code.
        pauseView = CustomPauseView(requireContext()).also {
            (view as ViewGroup).addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onDestroyView() {
        player.clearVideoSurfaceView(surfaceView)
        pauseView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player lives as long as the fragment, across view recreation, and is released only
        // here.
        player.release()
    }

    /**
     * Plays the channel live (epgStartSec null) or the programme starting at epgStartSec.
     */
    fun play(channelItem: ChannelItem, epgStartSec: Long?) {
        channel = channelItem
        this.epgStartSec = epgStartSec
        // Cleared so that the previous programme's end cannot feed getDuration for the new stream.
        epgEndSec = null
        appliedTrackGroups = null
        trackSelectionHelper.setCurrentChannel(channelItem)
        // The buttons are emptied until the new stream's tracks refill them through
        // updateSettingsActions.
        secondaryActions?.clear()

        glue.title = channelItem.name
        glue.subtitle = channelItem.channelNumber?.toString() ?: ""
        // Nulled because setUpSeekThumbnails builds a provider only when none is set.
        glue.seekProvider = null
        glue.isSeekEnabled = epgStartSec != null

        // For example, channel 7 with epgStartSec 3600 gives <server>/stream/7.m3u8?start=3600.
        val url = getStreamUrl(channelItem, epgStartSec)
        streamUrl = url
        // Chunkless: the tracks (and so the choosers) come from the master playlist itself.
        player.setMediaSource(HlsMediaSource.Factory(DefaultDataSourceFactory(requireContext()))
            .setAllowChunklessPreparation(true).createMediaSource(MediaItem.fromUri(url)))
        player.prepare()
        player.playWhenReady = true
        if (epgStartSec != null) {
            // Asynchronous; the result arrives after playback has already started.
            loadProgrammeEnd(channelItem, epgStartSec)
        }
    }

    /**
     * Stops playback, for a locked channel.
     */
    fun stop() {
        channel = null
        streamUrl = null
        epgEndSec = null
        player.stop()
        // The media items are cleared as well as stopped, so a later prepare would find nothing
        // left from the locked channel.
        player.clearMediaItems()
    }

    /**
     * Re-applies the channel's or the default track choices, e.g. after the defaults changed.
     */
    fun applyTrackSettings() {
        // The mapped track info is null until the stream's tracks are known; onTracksChanged calls
        // this again once they are.
        if (channel == null || trackSelector.currentMappedTrackInfo == null) {
            return
        }
        trackSelectionHelper.setCurrentChannel(channel)
        // Each index may be C.INDEX_UNSET (-1) when the player has no renderer of that type.
        trackSelectionHelper.updateTrackSelections(
            getRendererIndex(C.TRACK_TYPE_TEXT),
            getRendererIndex(C.TRACK_TYPE_AUDIO),
            getRendererIndex(C.TRACK_TYPE_VIDEO)
        )
    }

    /**
     * Opens the chooser for C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT or C.TRACK_TYPE_VIDEO. Nothing
     * opens before the stream's tracks are known.
     */
    fun openTrackChooser(trackType: Int) {
        // Returns when the fragment is not attached to an activity.
        val activity = activity ?: return
        val rendererIndex = getRendererIndex(trackType)
        if (channel == null || rendererIndex < 0) {
            return
        }
        trackSelectionHelper.showChooserFragment(activity, rendererIndex, trackType)
    }

    private fun getRendererIndex(trackType: Int): Int {
        // Scans the renderers in order and returns the first of the given type, else
        // C.INDEX_UNSET.
        return (0 until player.rendererCount).firstOrNull { player.getRendererType(it) == trackType } ?: C.INDEX_UNSET
    }

    /**
     * Shows a button for each kind of track that offers a choice, labelled with what plays now.
     */
    private fun updateSettingsActions() {
        val actions = secondaryActions ?: return
        val channel = channel ?: return
        val textRenderer = getRendererIndex(C.TRACK_TYPE_TEXT)
        val audioRenderer = getRendererIndex(C.TRACK_TYPE_AUDIO)
        val videoRenderer = getRendererIndex(C.TRACK_TYPE_VIDEO)
        // Read by track type: each entry says whether that kind of track offers a choice.
        val enabled = trackSelectionHelper.getTrackConstantEnableArray(textRenderer, audioRenderer, videoRenderer)

        audioAction.label2 = LanguageFormatterUtil.formatLanguage(trackSelectionHelper.getCurrentPlayingAudioName(audioRenderer))
        val subtitles = trackSelectionHelper.getCurrentPlayingSubName(textRenderer)
        // The helper reports "off" for disabled subtitles, which is shown as the localized string.
        subtitlesAction.label2 = if (subtitles == "off") getString(R.string.player_subtitles_off) else LanguageFormatterUtil.formatLanguage(subtitles)
        // Without a stored resolution on the channel the label reads "auto"; with "1280x720" it
        // reads "720p".
        val resolution = if (channel.resolution != null) trackSelectionHelper.getCurrentPlayingResolution(videoRenderer) else null
        resolutionAction.label2 = TrackSettingsUtil.getHeightStringFromResolution(resolution, getString(R.string.auto), true)

        // Rebuilt from scratch each time, in the fixed order audio, subtitles, resolution.
        actions.clear()
        if (enabled.get(C.TRACK_TYPE_AUDIO)) actions.add(audioAction)
        if (enabled.get(C.TRACK_TYPE_TEXT)) actions.add(subtitlesAction)
        if (enabled.get(C.TRACK_TYPE_VIDEO)) actions.add(resolutionAction)
        if (CustomPlaybackRowPresenter.settingsChanged) {
            notifyPlaybackRowChanged()
        }
    }

    /**
     * For a programme played from its start, gives the seek bar a thumbnail per position once the
     * stream's duration is known.
     */
    private fun setUpSeekThumbnails() {
        val channelId = channel?.id ?: return
        val start = epgStartSec ?: return
        val duration = playerAdapter.duration
        // Built once per stream; a duration of zero or less, such as -1 when still unknown, waits
        // for a later call.
        if (glue.seekProvider != null || duration <= 0) {
            return
        }
        // A one-hour programme (3,600,000 ms) gives 120,000 ms steps; 200,000 ms would give 6,666,
        // raised to 10,000.
        val interval = maxOf(duration / SEEK_THUMBNAILS, MIN_SEEK_INTERVAL_MS)
        glue.seekProvider = CustomPlaybackSeekDataProvider(requireContext(), streamUrl ?: "", interval, duration).apply {
            // The thumbnail time is the programme start plus the position in seconds: start 3600
            // at 90,500 ms asks for 3690.
            thumbUriAt = { positionMs -> ChannelController.getThumbForVod(channelId, start + positionMs / 1000) }
        }
    }

    /**
     * The backend's HLS address of the channel, <server>/stream/<id>.m3u8: live, or with
     * ?start=<s> the recording from the programme's start.
     */
    private fun getStreamUrl(channelItem: ChannelItem, epgStartSec: Long?): String {
        val server = Uri.parse(MHApi.getInstance().baseUrl)
        val url = "${server.scheme}://${server.encodedAuthority}/stream/${channelItem.id}.m3u8"
        return if (epgStartSec != null) "$url?start=$epgStartSec" else url
    }

    /**
     * Reads the programme's end from the guide, so the seek bar knows its length even when the
     * stream does not tell it.
     */
    private fun loadProgrammeEnd(channelItem: ChannelItem, start: Long) {
        val channelId = channelItem.id ?: return
        // The result can come after the user has switched streams, so it is dropped unless the
        // same channel and start still play.
        DBManager.getInstance(requireContext()).getSortedEpgsAsc(channelId) { epgs ->
            if (channel !== channelItem || epgStartSec != start) {
                return@getSortedEpgsAsc
            }
            // Needs a guide entry with exactly this start; otherwise it stays null and the
            // duration remains unknown.
            epgEndSec = epgs.firstOrNull { it.start == start }?.stop
            // Tells the controls to read getDuration again now that the fallback can answer.
            playerAdapter.callback?.onDurationChanged(playerAdapter)
            setUpSeekThumbnails()
        }
    }

    private inner class PlayerGlue(context: Context, adapter: ExoPlayerAdapter) :
        PlaybackTransportControlGlue<ExoPlayerAdapter>(context, adapter) {

        override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
            // Kept so that updateSettingsActions can fill the row later, as tracks become known.
            secondaryActions = adapter
        }

        override fun onCreateRowPresenter(): PlaybackRowPresenter {
            return CustomPlaybackRowPresenter(this).apply {
                setDescriptionPresenter(object : AbstractDetailsDescriptionPresenter() {
                    override fun onBindDescription(vh: ViewHolder, item: Any) {
                        val glue = item as PlaybackBaseControlGlue<*>
                        vh.title.text = glue.title
                        vh.subtitle.text = glue.subtitle
                    }
                })
            }
        }

        /**
         * The three track buttons open their choosers; any other action goes to the glue's default
         * handling.
         */
        override fun onActionClicked(action: Action) {
            when (action) {
                audioAction -> openTrackChooser(C.TRACK_TYPE_AUDIO)
                subtitlesAction -> openTrackChooser(C.TRACK_TYPE_TEXT)
                resolutionAction -> openTrackChooser(C.TRACK_TYPE_VIDEO)
                else -> super.onActionClicked(action)
            }
        }
    }

    /**
     * Leanback's view of the ExoPlayer. play() and pause() come from the user (the controls or the
     * media keys), so they flash the pause view.
     */
    private inner class ExoPlayerAdapter : PlayerAdapter() {
        /**
         * Posts on the main looper, where the leanback callbacks are expected to run.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val progressRunnable = object : Runnable {
            override fun run() {
                callback?.onCurrentPositionChanged(this@ExoPlayerAdapter)
                callback?.onBufferedPositionChanged(this@ExoPlayerAdapter)
                // Reposts itself every PROGRESS_UPDATE_MS until setProgressUpdatingEnabled(false)
                // or detachment removes it.
                handler.postDelayed(this, PROGRESS_UPDATE_MS)
            }
        }

        override fun play() {
            player.play()
            pauseView?.showPlayAnimation()
        }

        override fun pause() {
            player.pause()
            pauseView?.showPauseAnimation()
        }

        /**
         * Reports playWhenReady, so it stays true while buffering.
         */
        override fun isPlaying(): Boolean = player.playWhenReady

        /**
         * Prepared once the stream's timeline is known; it stays so while buffering.
         */
        override fun isPrepared(): Boolean =
            player.playbackState != Player.STATE_IDLE && !player.currentTimeline.isEmpty

        /**
         * Prefers the stream's own duration. Otherwise it uses the guide span, e.g. start 3600 and
         * end 7200 give 3,600,000 ms; -1 means unknown.
         */
        override fun getDuration(): Long {
            if (player.duration != C.TIME_UNSET) {
                return player.duration
            }
            val start = epgStartSec ?: return -1
            val end = epgEndSec ?: return -1
            return (end - start) * 1000
        }

        override fun getCurrentPosition(): Long = player.currentPosition

        override fun getBufferedPosition(): Long = player.bufferedPosition

        override fun seekTo(positionInMs: Long) {
            player.seekTo(positionInMs)
        }

        override fun getSupportedActions(): Long {
            // A live channel can only be paused; a programme from its start can also be wound.
            return if (epgStartSec == null) {
                PlaybackBaseControlGlue.ACTION_PLAY_PAUSE.toLong()
            } else {
                (PlaybackBaseControlGlue.ACTION_PLAY_PAUSE or PlaybackBaseControlGlue.ACTION_REWIND or
                        PlaybackBaseControlGlue.ACTION_FAST_FORWARD).toLong()
            }
        }

        /**
         * Removing first keeps at most one progress runnable pending.
         */
        override fun setProgressUpdatingEnabled(enabled: Boolean) {
            handler.removeCallbacks(progressRunnable)
            if (enabled) {
                handler.post(progressRunnable)
            }
        }

        override fun onDetachedFromHost() {
            handler.removeCallbacks(progressRunnable)
        }

        /**
         * Pushes every state to the controls in one go, since ExoPlayer reports them in separate
         * events.
         */
        fun onStateChanged() {
            val callback = callback ?: return
            callback.onPreparedStateChanged(this)
            callback.onDurationChanged(this)
            callback.onBufferingStateChanged(this, player.playbackState == Player.STATE_BUFFERING)
            callback.onPlayStateChanged(this)
            if (player.playbackState == Player.STATE_ENDED) {
                callback.onPlayCompleted(this)
            }
        }
    }

    /**
     * The action ids only need to differ from one another; the other values are milliseconds and a
     * thumbnail count.
     */
    companion object {
        private const val ACTION_AUDIO = 1001L
        private const val ACTION_SUBTITLES = 1002L
        private const val ACTION_RESOLUTION = 1003L
        private const val PROGRESS_UPDATE_MS = 500L
        private const val SEEK_THUMBNAILS = 30L
        private const val MIN_SEEK_INTERVAL_MS = 10_000L
    }
}
