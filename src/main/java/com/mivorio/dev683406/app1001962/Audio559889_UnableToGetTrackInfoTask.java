/*
 * A Runnable that removes dialog 3 from Audio559892 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559889_UnableToGetTrackInfoTask
        implements Runnable
{
    final Audio559892 owner;

    Audio559889_UnableToGetTrackInfoTask( Audio559892 audio )
    {
        this.owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
