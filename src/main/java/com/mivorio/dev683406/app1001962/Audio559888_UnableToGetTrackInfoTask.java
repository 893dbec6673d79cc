/*
 * A Runnable that removes dialog 3 from Audio559892 and shows the unable_to_get_track_info message
 * as a toast.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559888_UnableToGetTrackInfoTask implements Runnable
{
         final Audio559892 audio;

         Audio559888_UnableToGetTrackInfoTask(Audio559892 audio) {
                  this.audio = audio;
         }

         @Override
         public final void run()
         {
        	 audio.removeDialog(3);
                  // The duration 1 is Toast.LENGTH_LONG.
                  Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
         }	
}
