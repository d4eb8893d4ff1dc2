package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/**
 * The KaoBa audio player, paused when other media is about to play.
 */
public class KaoBaPlayManager {

	private static MediaPlayer player;

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
