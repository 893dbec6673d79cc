/*
 * A Runnable that removes dialog 3 from Audio559890 and shows the unable_to_get_track_info string
 * as a toast.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559890_UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio559890 owner;

  Audio559890_UnableToGetTrackInfoTask(Audio559890 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
