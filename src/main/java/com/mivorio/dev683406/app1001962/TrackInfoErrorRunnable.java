/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio559887 mContext;

	TrackInfoErrorRunnable(Audio559887 context) {
		mContext = context;
	}

	@Override
	public final void run() {
		mContext.removeDialog(3);
		Toast.makeText(mContext, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
