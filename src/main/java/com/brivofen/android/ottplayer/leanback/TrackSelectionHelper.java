/*
 * Applies a channel's preferred subtitle, audio and video tracks to an ExoPlayer
 * DefaultTrackSelector, and builds the leanback chooser that lets the user change them.
 * updateTrackSelections must run first: it caches the mapped track info that every other method
 * reads. It then resolves each preference from the channel's own choice or the app-wide defaults,
 * finds the matching track and writes renderer-disabled flags and overrides. showChooserFragment
 * copies one renderer's disabled flag and override into fields and lists its tracks as Items. On a
 * pick it stores the name on the channel, updates those fields and writes them back to the
 * selector.
 */
package com.brivofen.android.ottplayer.leanback;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

import static com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO;
import static com.google.android.exoplayer2.C.TRACK_TYPE_TEXT;
import static com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO;
import static com.google.android.exoplayer2.RendererCapabilities.FORMAT_HANDLED;

public final class TrackSelectionHelper {

	/**
	 * Marks that getSelectionOverride has not yet chosen a track; it shares the value -1 with
	 * DISABLE_INDEX but is only used inside that search.
	 */
	private static final int TRACK_INDEX_NOT_FOUND = -1;
	/**
	 * DISABLE_INDEX and AUTO_ADAPTATION_INDEX fill both the group and track index of the Off and
	 * Auto chooser rows. Being negative, they cannot clash with real group indices, and
	 * handleOnNewTrackSelected and getUpdateSelection switch on them.
	 */
	public static final int DISABLE_INDEX = -1;
	public static final int AUTO_ADAPTATION_INDEX = -2;

	/**
	 * These codes are stored on the channel and compared with the default settings; a default
	 * equal to "und" counts as no default, so the channel's value is used.
	 */
	public static final String UNDETERMINED_TRACK_SELECTION = "und";
	public static final String DISABLED_TRACK_SELECTION = "zxx";
	public static final String AUTO_TRACK_SELECTION = "auto";
	public static final String ITEMS_LIST = "list";
	/**
	 * Returned by getUpdateSelection for the Auto row when non-empty; otherwise the Auto row is
	 * saved as "auto".
	 */
	public String autoResolution = "";

	private static final String SUBTITLES_OFF = "off";
	/**
	 * True while video is left to the selector with no override, either because the video priority
	 * is undetermined or because the user picked Auto; it affects which chooser rows show as
	 * checked.
	 */
	private boolean isAutoAdaptiveOn = false;

	private final DefaultTrackSelector selector;
	private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory;

	/**
	 * Set only in updateTrackSelections; showChooserFragment returns early while it is null, but
	 * the getCurrentPlaying methods read it without a check.
	 */
	private MappingTrackSelector.MappedTrackInfo trackInfo;
	/**
	 * override, trackGroupsAdaptive and isDisabled are working state for the open chooser: loaded
	 * in showChooserFragment, changed by the pick callback, then written back to the selector.
	 */
	private DefaultTrackSelector.SelectionOverride override;
	private boolean[] trackGroupsAdaptive;
	private boolean isDisabled;
	private ChannelItem channel;
	private PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener;


	/**
	 * A null adaptive factory makes every group count as non-adaptive in the chooser.
	 */
	TrackSelectionHelper(DefaultTrackSelector selector, ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
		this.selector = selector;
		this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
	}

	public ChannelItem getChannel() {
		return channel;
	}

	/**
	 * updates current channel
	 */
	void setCurrentChannel(ChannelItem channelItem) {
		this.channel = channelItem;
	}

	/**
	 * Keys are C track types and values tell whether that renderer offers the user a choice; the
	 * arguments are renderer indices, not track types.
	 */
	SparseBooleanArray getTrackConstantEnableArray(int subtitles, int audio, int video) {
		SparseBooleanArray playerSettings = new SparseBooleanArray();
		playerSettings.put(TRACK_TYPE_TEXT, isTrackGroupEnabled(TRACK_TYPE_TEXT, subtitles));
		playerSettings.put(TRACK_TYPE_AUDIO, isTrackGroupEnabled(TRACK_TYPE_AUDIO, audio));
		playerSettings.put(TRACK_TYPE_VIDEO, isTrackGroupEnabled(TRACK_TYPE_VIDEO, video));
		return playerSettings;
	}

	/**
	 * Counts supported tracks, skipping CEA-608 text and video with no width, and adds one for the
	 * Off row when text exists. Example: one supported subtitle gives 1 + 1 = 2, so true; a single
	 * video track gives 1, so false.
	 */
	private boolean isTrackGroupEnabled(int trackType, int rendererIndex) {
		TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);

		int count = 0;
		for (int i = 0; i < groups.length; i++) {
			TrackGroup group = groups.get(i);
			for (int j = 0; j < group.length; j++) {
				Format format = group.getFormat(j);
				if (trackType == TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
					continue;
				} else if (trackType == TRACK_TYPE_VIDEO && format.width <= 0) {
					continue;
				}
				boolean isSupported = trackInfo.getTrackSupport(rendererIndex, i, j) == FORMAT_HANDLED;
				if (isSupported)
					count++;

			}
		}
		if (count > 0 && trackType == TRACK_TYPE_TEXT)
			count++;

		return count > 1;
	}

	/**
	 * Applies text, then audio, then video, each as separate setParameters calls, and notifies the
	 * listener with false to mark a change not made by the user. Without a channel nothing
	 * changes, not even trackInfo.
	 */
	void updateTrackSelections(int textRenderer, int audioRenderer, int videoRenderer) {
		if (channel == null) {
			return;
		}
		// Must come before the setters, which all read trackInfo.
		trackInfo = selector.getCurrentMappedTrackInfo();
		setSubTitleOverride(textRenderer);
		setAudioOverride(audioRenderer);
		setVideoOverride(videoRenderer);
		if (onTrackSelectedListener != null) {
			onTrackSelectedListener.onTrackUpdated(false, channel);
		}
	}

	/**
	 * The renderer is always re-enabled first. An undetermined priority clears the override so the
	 * selector adapts freely; otherwise a fixed override is set only when getSelectionOverride
	 * returns one.
	 */
	private void setVideoOverride(int rendererIndex) {
		TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(rendererIndex);
		String priority = getPriorityVideo();
		boolean isUnd = TrackSettingsUtil.checkIfVideoIsUndetermined(priority);

		selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, false));
		if (isUnd) {
			selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, trackGroupArray));
			isAutoAdaptiveOn = true;
		} else {
			boolean useHighRes = false;
			// getSelectionOverride compares this against the track width as text, so only a width
			// such as "1280" can match; a null result means the first supported track is taken
			// instead.
			String resolution = TrackSettingsUtil.getWidthStringFromResolution(priority, null, useHighRes);
			DefaultTrackSelector.SelectionOverride override = getSelectionOverride(resolution == null, rendererIndex, trackGroupArray, resolution, TRACK_TYPE_VIDEO);
			if (override != null) {
				isAutoAdaptiveOn = false;
				selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroupArray, override));
			}
		}
	}

	/**
	 * Precedence: the channel's value if the user changed it, else the app default if defaults
	 * exist and are not "und", else the channel's value. Example: default "1280x720", channel
	 * "852x480" not user-changed gives "1280x720".
	 */
	private String getPriorityVideo() {
		String channelPriority = channel.getResolution();
		if (ChannelController.INSTANCE.getDefaultSettings() == null) {
			return channelPriority;
		}
		boolean showDefault = !ChannelController.INSTANCE.getDefaultSettings().getVideo().equals(UNDETERMINED_TRACK_SELECTION);
		if (channel.getVideoIsChangedByUser()) {
			return channelPriority;
		} else if (showDefault) {
			return ChannelController.INSTANCE.getDefaultSettings().getVideo();
		}
		return channelPriority;
	}

	/**
	 * The renderer is disabled exactly when getSelectionOverride returns null. For audio, that
	 * happens when a track reached in the scan has neither a language nor an id.
	 */
	private void setAudioOverride(int rendererIndex) {
		TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(rendererIndex);
		// The priority is an actual track language found by getCurrentPlayingAudioName, or "AUTO"
		// when no track has a language.
		String priority = getCurrentPlayingAudioName(rendererIndex);
		boolean isUnd = TrackSettingsUtil.checkIfAudioIsUndetermined(channel);

		DefaultTrackSelector.SelectionOverride override = getSelectionOverride(isUnd, rendererIndex, trackGroupArray, priority, TRACK_TYPE_AUDIO);

		selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, override == null));
		if (override != null) {
			selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroupArray, override));
		} else {
			selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, trackGroupArray));
		}
	}

	/**
	 * A missing channel audio value becomes "zxx". The precedence then matches getPriorityVideo.
	 */
	private String getPriorityAudio() {
		String channelPriority = channel != null
				? channel.getAudio()
				: null;
		if (channelPriority == null) {
			channelPriority = DISABLED_TRACK_SELECTION;
		}
		boolean showDefault = ChannelController.INSTANCE.getDefaultSettings() != null && !ChannelController.INSTANCE.getDefaultSettings().getAudio().equals(UNDETERMINED_TRACK_SELECTION);


		if (channel.getAudioIsChangedByUser()) {
			return channelPriority;
		} else if (showDefault) {
			return ChannelController.INSTANCE.getDefaultSettings().getAudio();
		}
		return channelPriority;
	}

	/**
	 * Undetermined or off subtitles disable the renderer, drop any override and normalise the
	 * channel to "zxx". Otherwise, when no override is found the earlier parameters stay in force.
	 */
	private void setSubTitleOverride(int rendererIndex) {
		TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(rendererIndex);
		if (TrackSettingsUtil.checkIfSubtitlesAreUndetermined(channel) || TrackSettingsUtil.checkIfSubtitlesAreTurnedOff(channel)) {
			selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, true));
			selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, trackGroupArray));
			channel.setSubtitles(DISABLED_TRACK_SELECTION);
			return;
		}
		DefaultTrackSelector.SelectionOverride override = getSelectionOverride(false, rendererIndex, trackGroupArray, getPrioritySubs(), TRACK_TYPE_TEXT);
		if (override != null) {
			selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, false));
			selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroupArray, override));
		}

	}

	/**
	 * Same precedence as getPriorityVideo, applied to subtitles.
	 */
	private String getPrioritySubs() {
		String channelPriority = channel.getSubtitles();
		boolean showDefault = !ChannelController.INSTANCE.getDefaultSettings().getSubtitles().equals(UNDETERMINED_TRACK_SELECTION);
		if (channel.getAreSubtitlesChangedByUser()) {
			return channelPriority;
		} else if (showDefault) {
			return ChannelController.INSTANCE.getDefaultSettings().getSubtitles();
		}
		return channelPriority;
	}

	/**
	 * Tracks match when they are supported and
	 * their getFormatLabel equals priority, and the first match wins. With no match and at least
	 * one group, group 0 track 0 is used whether supported or not. Example: priority "eng" over
	 * tracks [ger, eng] gives group 0 track 1.
	 */
	private DefaultTrackSelector.SelectionOverride getSelectionOverride(boolean isTrackChanged, int rendererIndex, TrackGroupArray rendererGroups, String priority, int trackType) {
		int groupIndex = 0;
		int trackIndex = TRACK_INDEX_NOT_FOUND;
		for (int grIndex = 0; grIndex < rendererGroups.length; grIndex++) {
			TrackGroup group = rendererGroups.get(grIndex);
			for (int trIndex = 0; trIndex < group.length; trIndex++) {
				Format format = group.getFormat(trIndex);
				// CEA-608 tracks are never chosen, matching getItems, which hides them from the
				// chooser.
				if (trackType == TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
					continue;
				}
				boolean isSupported = trackInfo.getTrackSupport(rendererIndex, grIndex, trIndex) == FORMAT_HANDLED;
				// without a usable priority the first supported track is taken
				if (isSupported && isTrackChanged) {
					groupIndex = grIndex;
					trackIndex = trIndex;
					break;
				}

				String trackName = getFormatLabel(trackType, format);
				// A null label ends the whole search with null, even if a later track would match.
				if (trackName == null) {
					return null;
				} else {
					// Empty labels never match, so tracks with an empty id are skipped.
					if (isSupported && !TextUtils.isEmpty(trackName) && priority.equals(trackName)) {
						groupIndex = grIndex;
						trackIndex = trIndex;
					}
				}
				if (trackIndex != TRACK_INDEX_NOT_FOUND)
					break;
			}
			if (trackIndex != TRACK_INDEX_NOT_FOUND) {
				break;
			}
		}
		// This fallback also covers the case where no track was supported while isTrackChanged was
		// true.
		if ((trackIndex == TRACK_INDEX_NOT_FOUND) && (rendererGroups.length > 0)) {
			// When the first text format is CEA-608, null is returned so the subtitle parameters
			// stay as they were.
			if (trackType == TRACK_TYPE_TEXT
					&& rendererGroups.get(0).getFormat(0).sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
				return null;
			}
			groupIndex = 0;
			trackIndex = 0;
		}
		return new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
	}

	/**
	 * Marking the type as changed by the user makes the getPriority methods prefer this value over
	 * the app defaults from then on.
	 */
	private void setUpdateSelection(int trackType, String trackName) {
		switch (trackType) {
			case TRACK_TYPE_TEXT:
				channel.setAreSubtitlesChangedByUser(true);
				channel.setSubtitles(trackName);
				break;
			case TRACK_TYPE_AUDIO:
				channel.setAudioIsChangedByUser(true);
				channel.setAudio(trackName);
				break;
			case TRACK_TYPE_VIDEO:
				channel.setVideoIsChangedByUser(true);
				channel.setResolution(trackName);
				break;
		}
	}

	/**
	 * Labels used only for matching. Video uses the width alone, so tracks differing only in
	 * height match the same priority. Audio and text use the three-letter language or, without a
	 * language, the track id; other types give null.
	 */
	private String getFormatLabel(int trackType, Format format) {
		switch (trackType) {
			case TRACK_TYPE_TEXT: {
				return format.language != null ? getLanguage(format) : format.id;
			}
			case TRACK_TYPE_VIDEO: {
				return String.valueOf(format.width);
			}
			case TRACK_TYPE_AUDIO: {
				return format.language != null ? getLanguage(format) : format.id;
			}

		}
		return null;
	}

	/**
	 * ExoPlayer 2.14 gives the two-letter code where a language has one ("de"); the channel and
	 * default settings hold three-letter codes ("deu"), as older ExoPlayer versions gave them.
	 */
	private static String getLanguage(Format format) {
		try {
			// getISO3Language throws MissingResourceException when no three-letter code exists,
			// and the raw code is returned instead.
			return format.language != null ? new Locale(format.language).getISO3Language() : null;
		} catch (MissingResourceException e) {
			return format.language;
		}
	}

	/**
	 * Needs trackInfo from an earlier updateTrackSelections call; renderIndex selects the renderer
	 * and trackType selects how rows are named.
	 */
	void showChooserFragment(FragmentActivity activity, int renderIndex, int trackType) {
		if (trackInfo == null) {
			return;
		}

		TrackGroupArray trackGroups = trackInfo.getTrackGroups(renderIndex);
		trackGroupsAdaptive = new boolean[trackGroups.length];

		// A group counts as adaptive only if a factory exists, the renderer can adapt within the
		// group without mixing MIME types, and the group has more than one track.
		for (int i = 0; i < trackGroupsAdaptive.length; i++) {
			trackGroupsAdaptive[i] = adaptiveTrackSelectionFactory != null
					&& trackInfo.getAdaptiveSupport(renderIndex, i, false)
					!= RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
					&& trackGroups.get(i).length > 1;
		}

		// Snapshot of the selector's current state for this renderer; it decides which rows start
		// checked, and the callback writes the changed values back.
		isDisabled = selector.getParameters().getRendererDisabled(renderIndex);
		override = selector.getParameters().getSelectionOverride(renderIndex, trackGroups);

		ArrayList<Item> list = getItems(activity, trackType, trackGroups);

		ChannelSettingsChooserFragment fragment = new ChannelSettingsChooserFragment();
		fragment.setType(trackType);
		// The channel is updated and the listener called with true only when a listener is set;
		// the selector is updated either way.
		fragment.setiGuidedActionsClicked(selectedItem -> {
			if (onTrackSelectedListener != null) {
				setUpdateSelection(trackType, getUpdateSelection(trackGroups, trackType, selectedItem.getGroupIndex(), selectedItem.getTrackIndex()));
				CustomPlaybackRowPresenter.settingsChanged = true;
				onTrackSelectedListener.onTrackUpdated(true, channel);
			}
			handleOnNewTrackSelected(trackType, renderIndex, selectedItem);
			selector.setParameters(selector.buildUponParameters().setRendererDisabled(renderIndex, isDisabled));
			if (override != null) {
				selector.setParameters(selector.buildUponParameters().setSelectionOverride(renderIndex, trackGroups, override));
			} else {
				// With no override, every override on this renderer is cleared, not just the one
				// for these groups.
				selector.setParameters(selector.buildUponParameters().clearSelectionOverrides(renderIndex));
			}
		});
		Bundle args = new Bundle();
		// putParcelableArrayList needs Item to be Parcelable; the chooser reads the rows back
		// under ITEMS_LIST.
		args.putParcelableArrayList(ITEMS_LIST, list);
		fragment.setArguments(args);
		GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), fragment);
	}

	/***
	 * Gets the name of the  audio/video/subtitle
	 * Ex. audio -> rus, eng, ger
	 * video: 852x480, 1280x720
	 */
	private String getUpdateSelection(TrackGroupArray trackGroups, int trackType, int groupIndex, int trackIndex) {
		// Off rows save as "zxx" and Auto rows as autoResolution or "auto". Video saves as width x
		// height, for example "1280x720". Audio and text save as the three-letter language or the
		// id; other types give null.
		if (groupIndex == TrackSelectionHelper.DISABLE_INDEX) {
			return TrackSelectionHelper.DISABLED_TRACK_SELECTION;
		} else if (groupIndex == TrackSelectionHelper.AUTO_ADAPTATION_INDEX) {
			return autoResolution.isEmpty() ? TrackSelectionHelper.AUTO_TRACK_SELECTION : autoResolution;
		}

		TrackGroup trackGroup = trackGroups.get(groupIndex);
		Format format = trackGroup.getFormat(trackIndex);
		String trackName = null;
		switch (trackType) {
			case TRACK_TYPE_VIDEO:
				trackName = String.format(Locale.US,
						"%dx%d",
						format.width,
						format.height);
				break;
			case TRACK_TYPE_AUDIO:
			case TRACK_TYPE_TEXT:
				trackName = format.language != null ? getLanguage(format) : format.id;
				break;
		}

		return trackName;
	}

	/**
	 * Every branch sets isDisabled, so the value written back always matches the pick. Example:
	 * override group 1 tracks [2], pick group 1 track 4 gives [4]; pick group 0 track 3 gives a
	 * new override (0, [3]).
	 */
	private void handleOnNewTrackSelected(int trackType, int renderIndex, Item item) {
		int group = item.getGroupIndex();
		int track = item.getTrackIndex();

		switch (group) {
			case AUTO_ADAPTATION_INDEX:
				isDisabled = false;
				isAutoAdaptiveOn = true;
				override = null;
				break;
			case DISABLE_INDEX:
				this.override = null;
				isDisabled = true;
				break;
			default:
				isDisabled = false;
				// Leaving Auto for a fixed video track drops any previous override so a fresh one
				// is built.
				if (isAutoAdaptiveOn && trackType == TRACK_TYPE_VIDEO) {
					override = null;
					isAutoAdaptiveOn = false;
				}
				// The chooser picks one track: inside the same group, adaptive or not, the picked
				// track replaces the single one. Any other group starts a new fixed override.
				if (override != null && override.groupIndex == group) {
					override =
							updateOverride(
									override,
									group,
									getTracksReplacing(override, track));
				} else {
					override = new DefaultTrackSelector.SelectionOverride(
							group, track);
				}
		}
	}

	/**
	 * Video lists start with an Auto row and text lists with an Off row; audio has neither.
	 * itemIndex counts only rows added, so unknown-language names are numbered without gaps.
	 */
	private ArrayList<Item> getItems(FragmentActivity activity, int trackType, TrackGroupArray trackGroups) {
		ArrayList<Item> itemList = new ArrayList<>();
		switch (trackType) {
			case TRACK_TYPE_VIDEO:
				addAutoItem(activity, itemList);
				break;
			case TRACK_TYPE_TEXT:
				addOffItem(activity, itemList);
				break;
		}
		int itemIndex = 0;
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			TrackGroup trackGroup = trackGroups.get(groupIndex);
			for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
				Format format = trackGroup.getFormat(trackIndex);
				if (trackType == TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
					continue;
				}
				Item item = getCreatedItem(trackType, groupIndex, trackIndex, format, itemIndex);
				if (item != null) {
					itemList.add(item);
					itemIndex++;
				}
			}
		}
		return itemList;
	}

	private void addAutoItem(FragmentActivity activity, ArrayList<Item> itemList) {
		String trackName = activity.getResources().getString(R.string.track_selection_auto);
		// Auto shows as checked when nothing is overridden or auto adaptation is on.
		boolean isEnabled = override == null || isAutoAdaptiveOn;
		itemList.add(0, new Item(trackName, isEnabled, AUTO_ADAPTATION_INDEX, AUTO_ADAPTATION_INDEX));
	}

	private void addOffItem(FragmentActivity activity, ArrayList<Item> itemList) {
		String trackName = activity.getResources().getString(R.string.track_selection_off);
		// Off shows as checked when there is no override. The isDisabled set here is replaced by
		// handleOnNewTrackSelected before any write.
		boolean isEnabled = override == null;
		isDisabled = true;
		itemList.add(0, new Item(trackName, isEnabled, DISABLE_INDEX, DISABLE_INDEX));
	}

	/**
	 * Rows use the raw language code, unlike the three-letter labels used for matching. A
	 * language-less track takes a one-based number, so the third row added gets 3. Rows with empty
	 * names are dropped by returning null.
	 */
	private Item getCreatedItem(int trackType, int groupIndex, int trackIndex, Format format, int itemIndex) {
		String trackName = null;
		switch (trackType) {
			case TRACK_TYPE_VIDEO:
				trackName = String.format(Locale.US,
						"%dx%d",
						format.width,
						format.height);
				break;
			case TRACK_TYPE_AUDIO:
			case TRACK_TYPE_TEXT:
				if (format.language == null) {
					int unknownTrackId;
					if (trackType == TRACK_TYPE_TEXT)
						unknownTrackId = R.string.subtitle_track_unknown_lang_item_name;
					else
						unknownTrackId = R.string.audio_track_unknown_lang_item_name;
					trackName = String.format(BaseApplication.getAppContext()
							.getResources()
							.getString(unknownTrackId), itemIndex + 1);
				} else {
					trackName = format.language;
				}
				break;
		}

		// A track is checked only when the override covers it, and never when its group is
		// adaptive while auto adaptation is on.
		boolean isEnabled = (!trackGroupsAdaptive[groupIndex] || !isAutoAdaptiveOn)
				&& (override != null
				&& override.groupIndex == groupIndex
				&& override.containsTrack(trackIndex));
		return !TextUtils.isEmpty(trackName) ? new Item(trackName, isEnabled, groupIndex, trackIndex) : null;
	}

	private DefaultTrackSelector.SelectionOverride updateOverride(
			DefaultTrackSelector.SelectionOverride override, int groupIndex, int[] tracks) {
		// Always builds a new override from the group and track list given.
		return new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
	}

	/**
	 * Returns the three-letter language of the first track matching the subtitle priority, or
	 * "off" when none matches.
	 */
	public String getCurrentPlayingSubName(int rendererIndex) {
		TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
		String priority = getPrioritySubs();
		for (int i = 0; i < groups.length; i++) {
			TrackGroup group = groups.get(i);
			for (int j = 0; j < group.length; j++) {
				Format format = group.getFormat(j);
				if (priority.equals(getLanguage(format))) {
					return getLanguage(format);
				}
			}
		}

		return SUBTITLES_OFF;
	}


	/**
	 * A track matching the priority wins; otherwise the first track with a language is used,
	 * otherwise "AUTO". Example: tracks [ger, eng] with priority "eng" give "eng"; with "fra" they
	 * give "ger".
	 */
	public String getCurrentPlayingAudioName(int rendererIndex) {
		TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
		String audioName = AUTO_TRACK_SELECTION.toUpperCase();
		String priority = getPriorityAudio();
		boolean isFirst = true;
		for (int i = 0; i < groups.length; i++) {
			TrackGroup group = groups.get(i);
			for (int j = 0; j < group.length; j++) {
				Format format = group.getFormat(j);
				if (priority.equals(getLanguage(format))) {
					return getLanguage(format);
				}
				if (format.language != null && isFirst) {
					audioName = getLanguage(format);
					isFirst = false;
				}
			}
		}

		return audioName;
	}

	/**
	 * Here the priority is matched as width x height, for example "1280x720", which gives "720p".
	 * With no match the channel's stored resolution is returned as it is.
	 */
	public String getCurrentPlayingResolution(int rendererIndex) {
		TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
		String priority = getPriorityVideo();
		for (int i = 0; i < groups.length; i++) {
			TrackGroup group = groups.get(i);
			for (int j = 0; j < group.length; j++) {
				Format format = group.getFormat(j);
				if (priority.equals(String.format(Locale.US,
						"%dx%d",
						format.width,
						format.height))) {
					return format.height + "p";
				}
			}
		}
		return channel.getResolution();
	}

	/**
	 * Same rule as the renderer version, checked against a single format.
	 */
	public String getCurrentPlayingResolution(Format format) {
		String priority = getPriorityVideo();
		if (priority.equals(String.format(Locale.US,
				"%dx%d",
				format.width,
				format.height))) {
			return format.height + "p";
		} else {
			return channel.getResolution();
		}
	}

	/**
	 * Copies the list and appends the track to the end of the copy: [1, 3] plus 5 gives [1, 3, 5].
	 */
	private static int[] getTracksAdding(DefaultTrackSelector.SelectionOverride override, int addedTrack) {
		int[] overrideTracks = override.tracks;
		int[] tracks = Arrays.copyOf(overrideTracks, overrideTracks.length + 1);
		tracks[tracks.length - 1] = addedTrack;
		return tracks;
	}

	/**
	 * An empty list gets the track appended and a one-track list gets it swapped, in a new array:
	 * the override itself is left as it is. A longer list comes back unchanged.
	 */
	private static int[] getTracksReplacing(DefaultTrackSelector.SelectionOverride override, int replacedTrack) {
		int[] tracks = override.tracks;
		if (tracks.length == 0) {
			tracks = getTracksAdding(override, replacedTrack);
		} else if (tracks.length == 1) {
			tracks = new int[] {replacedTrack};
		}
		return tracks;
	}

	/**
	 * removedTrack must occur exactly once, since the result has one slot fewer than the override.
	 * Example: [1, 3, 5] minus 3 gives [1, 5].
	 */
	private static int[] getTracksRemoving(DefaultTrackSelector.SelectionOverride override, int removedTrack) {
		int[] tracks = new int[override.length - 1];
		int trackCount = 0;
		for (int i = 0; i < tracks.length + 1; i++) {
			int overrideTrack = override.tracks[i];
			if (overrideTrack != removedTrack) {
				tracks[trackCount++] = overrideTrack;
			}
		}
		return tracks;
	}

	/**
	 * The listener gets false after automatic updates and true after chooser picks. Without a
	 * listener, picks change the selector but are not saved on the channel.
	 */
	void setOnTrackSelectedListener(PlaybackFragment.OnTrackSelectedListener mOnTrackSelectedListener) {
		this.onTrackSelectedListener = mOnTrackSelectedListener;
	}

}
