package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.Locale;

/**
 * Reads the track values stored on a channel or in the default settings. Values are ISO 639-2
 * language codes ("und" undetermined, "zxx" off) and resolutions ("1280x720", "720p", "HD", or
 * "auto").
 */
public final class TrackSettingsUtil {

	private TrackSettingsUtil() {
	}

	public static boolean checkIfVideoIsUndetermined(String resolution) {
		return isUndetermined(resolution)
				|| TrackSelectionHelper.DISABLED_TRACK_SELECTION.equalsIgnoreCase(resolution)
				|| TrackSelectionHelper.AUTO_TRACK_SELECTION.equalsIgnoreCase(resolution);
	}

	/**
	 * True when the language that applies to the channel (its own once the user changed it,
	 * otherwise the default unless that is "und") is undetermined.
	 */
	public static boolean checkIfAudioIsUndetermined(ChannelItem channel) {
		DefaultSettings defaults = ChannelController.INSTANCE.getDefaultSettings();
		String priority = channel.getAudio();
		if (!channel.getAudioIsChangedByUser() && defaults != null && !isUndetermined(defaults.getAudio())) {
			priority = defaults.getAudio();
		}
		return isUndetermined(priority);
	}

	public static boolean checkIfSubtitlesAreUndetermined(ChannelItem channel) {
		return isUndetermined(getPrioritySubtitles(channel));
	}

	public static boolean checkIfSubtitlesAreTurnedOff(ChannelItem channel) {
		String priority = getPrioritySubtitles(channel);
		return TrackSelectionHelper.DISABLED_TRACK_SELECTION.equalsIgnoreCase(priority) || "off".equalsIgnoreCase(priority);
	}

	/**
	 * "1280x720" gives "1280". Anything that names no resolution gives the fallback.
	 */
	public static String getWidthStringFromResolution(String resolution, String fallback, boolean useHighRes) {
		int[] size = parseResolution(resolution, useHighRes);
		return size != null ? String.valueOf(size[0]) : fallback;
	}

	/**
	 * "1280x720" gives "720p". Anything that names no resolution gives the fallback.
	 */
	public static String getHeightStringFromResolution(String resolution, String fallback, boolean useHighRes) {
		int[] size = parseResolution(resolution, useHighRes);
		return size != null ? size[1] + "p" : fallback;
	}

	private static String getPrioritySubtitles(ChannelItem channel) {
		DefaultSettings defaults = ChannelController.INSTANCE.getDefaultSettings();
		if (!channel.getAreSubtitlesChangedByUser() && defaults != null && !isUndetermined(defaults.getSubtitles())) {
			return defaults.getSubtitles();
		}
		return channel.getSubtitles();
	}

	private static boolean isUndetermined(String value) {
		return TextUtils.isEmpty(value) || TrackSelectionHelper.UNDETERMINED_TRACK_SELECTION.equalsIgnoreCase(value);
	}

	/**
	 * Returns {width, height}, or null. Accepts "WxH", "Np" and the names SD, HD (1920x1080 with
	 * useHighRes, else 1280x720), FHD and UHD/4K.
	 */
	private static int[] parseResolution(String resolution, boolean useHighRes) {
		if (checkIfVideoIsUndetermined(resolution)) {
			return null;
		}
		String value = resolution.trim().toLowerCase(Locale.US);
		try {
			int x = value.indexOf('x');
			if (x > 0) {
				return new int[]{Integer.parseInt(value.substring(0, x).trim()), Integer.parseInt(value.substring(x + 1).trim())};
			}
			if (value.endsWith("p")) {
				int height = Integer.parseInt(value.substring(0, value.length() - 1).trim());
				return new int[]{height * 16 / 9, height};
			}
		} catch (NumberFormatException e) {
			return null;
		}
		switch (value) {
			case "sd":
				return new int[]{720, 576};
			case "hd":
				return useHighRes ? new int[]{1920, 1080} : new int[]{1280, 720};
			case "fhd":
			case "fullhd":
			case "full hd":
				return new int[]{1920, 1080};
			case "uhd":
			case "4k":
				return new int[]{3840, 2160};
		}
		return null;
	}
}
