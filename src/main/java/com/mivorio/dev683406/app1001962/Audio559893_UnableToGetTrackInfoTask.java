/*
 * Runnable that dismisses dialog 3 and tells the user, through a long toast on the owner, that
 * track info could not be fetched.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559893_UnableToGetTrackInfoTask
	implements Runnable
{

	final Audio559893 owner;
	Audio559893_UnableToGetTrackInfoTask( Audio559893 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
	}
}
