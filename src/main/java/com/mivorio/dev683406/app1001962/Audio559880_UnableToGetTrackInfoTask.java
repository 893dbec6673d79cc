/*
 * Failure path of the track lookup on Audio559892: instead of opening dialog 2, it drops dialog 3
 * and shows a toast, leaving the trackInfo fields and showingTrackInfo untouched.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

    final class Audio559880_UnableToGetTrackInfoTask
            implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Closes dialog 3; a duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio559892 outer;

        Audio559880_UnableToGetTrackInfoTask(Audio559892 audio)
        {
            outer = audio;
        }
}
