/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the owner as its Context.
 */
package com.mivorio.dev683406.app1001962;

import android.widget.Toast;

final class Audio559891_UnableToGetTrackInfoTask implements Runnable {

    final Audio559891 owner;

    Audio559891_UnableToGetTrackInfoTask(Audio559891 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
