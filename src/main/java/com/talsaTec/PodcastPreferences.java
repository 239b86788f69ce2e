package com.talsaTec;

import android.content.Context;

/**
 * The user's playback settings. AudioService has one player, which streams.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
