/*
 * Failure path for the Audio559884 track lookup: it closes dialog 3 and shows a toast without
 * touching any track field or showingTrackInfo.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559884_UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio559884 activity;

  Audio559884_UnableToGetTrackInfoTask(Audio559884 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
