/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

/*********************************************************************************************************************
 UNABLE TO GET TRACK INFO TASK
*********************************************************************************************************************/
final class UnableToGetTrackInfoTask implements Runnable {

  final Audio559892 owner;
  UnableToGetTrackInfoTask(final Audio559892 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {

    owner.removeDialog(3);

    // Toast.makeText takes a Context, so the owner is used as one here.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
