/*
 * Failure path for the Audio559892 track lookup: it drops dialog 3 and shows a toast, leaving the
 * trackInfo fields and showingTrackInfo as they were.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559882_UnableToGetTrackInfoTask implements Runnable {

   final Audio559892 activity;


   Audio559882_UnableToGetTrackInfoTask(Audio559892 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Closes progress dialog 3. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
