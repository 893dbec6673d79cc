/*
 * Reads the player type stored by name in the app's private preferences, giving STREAM when none
 * is stored; valueOf throws on a stored name that matches no PlayerType constant.
 */
package com.mivorio.dev683406.app1001962;

import android.content.Context;

/** The player settings the section screens read. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev683406.app1001962.PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
