/*
 * A Runnable that removes dialog 3 from Audio559886 and shows the unable_to_get_track_info string
 * as a toast.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559886_UnableToGetTrackInfoTask
    implements Runnable
{

    final Audio559886 owner;

    Audio559886_UnableToGetTrackInfoTask(Audio559886 audio559886)
    {
        owner = audio559886;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
