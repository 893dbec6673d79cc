/*
 * Takes the track-info answer for one AudioItem and loads it into Audio559892's trackInfo fields,
 * then shows dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559888_TrackInfoCallback implements TrackInfoListener
{

         final Audio559892 audio;
         final AudioItem item;

         Audio559888_TrackInfoCallback(Audio559892 audio, AudioItem audioitem) {
                  this.audio = audio;
                  item = audioitem;
         }

         @Override
         public final void onTrackInfo(AudioResult trackinfo)
         {
        	 audio.removeDialog(3);
        	 audio.resetPreTrackUrl();
        	 audio.trackInfoTitle = item.title;
                  // A non-null result supplies artist, album and year. A null one blanks them with
                  // empty strings so no earlier track's values remain.
                  if (trackinfo != null)
                  {
                           audio.trackInfoArtist = trackinfo.artist;
                           audio.trackInfoAlbum = trackinfo.album;
                           audio.trackInfoYear = trackinfo.year;
                  } else
                  {
                           audio.trackInfoArtist = "";
                           audio.trackInfoAlbum = "";
                           audio.trackInfoYear = "";
                  }
                  audio.trackInfoShoutcast = "";
                  audio.trackInfoDescription = item.description;
                  // All six fields, including the always-empty shoutcast, are set before
                  // setTrackInfoDialogStrings runs. showingTrackInfo is raised before
                  // prepareTrackInfoDialog and showDialog(2).
                  audio.setTrackInfoDialogStrings();
                  audio.showingTrackInfo = true;
                  audio.prepareTrackInfoDialog();
                  audio.showDialog(2);
         }
         
}
