package com.mivorio.dev683406.app1001962;

    final class Audio559880$17
            implements TrackInfoListener
    {

        /**
         * Closes dialog 3 and fills the track info fields before showing dialog 2. Title and
         * description always come from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            Audio559880.access$5300(outer);
            outer.trackInfoTitle = audiotrack.title;
            // Null info blanks artist, album and year so no values remain from an earlier track.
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
            Audio559880.access$5100(outer);
            outer.showingTrackInfo = true;
            Audio559880.access$5500(outer);
            outer.showDialog(2);
        }

        final Audio559880 outer;
        final AudioItem audiotrack;

        Audio559880$17(Audio559880 audio, AudioItem audioitem)
        {
            outer = audio;
            audiotrack = audioitem;
        }
}
