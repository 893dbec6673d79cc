/*
 * Fills the owning Audio559892's track-info fields for one AudioItem when the track info arrives,
 * then shows dialog 2. Title and description always come from the item, and artist, album and year
 * come from the result. The shoutcast field is always emptied.
 */
package com.mivorio.dev683406.app1001962;

    final class Audio559880_TrackInfoCallback
            implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(AudioResult trackinfo)
        {
            outer.removeDialog(3);
            outer.resetPreTrackUrl();
            outer.trackInfoTitle = audiotrack.title;
            // A null result gives empty strings rather than nulls, so all three fields are
            // assigned on both paths and none keeps an older track's value.
            if (trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audiotrack.description;
            outer.setTrackInfoDialogStrings();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }

        final Audio559892 outer;
        final AudioItem audiotrack;

        Audio559880_TrackInfoCallback(Audio559892 audio, AudioItem audioitem)
        {
            outer = audio;
            audiotrack = audioitem;
        }
}
