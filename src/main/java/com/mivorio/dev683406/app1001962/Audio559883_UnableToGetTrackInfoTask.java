/*
 * A Runnable that removes dialog 3 from the owning Audio559883 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

// Anonymous inner class for runnable implementation
final class Audio559883_UnableToGetTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

    final Audio559883 owner;

    Audio559883_UnableToGetTrackInfoTask(Audio559883 audio559883)
    {
        super();
        owner = audio559883;
    }
}
