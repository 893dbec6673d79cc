/*
 * Runnable that moves the Audio559892 screen from dialog 3 to the track info dialog 2 for one
 * AudioItem, with no lookup result. Here prepareTrackInfoDialog runs before the fields are set,
 * the reverse of the order in Audio559880_TrackInfoCallback.
 */
package com.mivorio.dev683406.app1001962;

    final class Audio559880_ShowTrackInfoTask
            implements Runnable
    {

        /**
         * Fallback that shows dialog 2 with only the item's title and description, leaving the
         * other fields blank.
         */
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.resetPreTrackUrl();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = audiotrack.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audiotrack.description;
            outer.setTrackInfoDialogStrings();
            // showingTrackInfo is set before showDialog(2), the same order the callback uses.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audio559892 outer;
        final AudioItem audiotrack;

        Audio559880_ShowTrackInfoTask(Audio559892 audio, AudioItem audioitem)
        {
            outer = audio;
            audiotrack = audioitem;
        }
}
