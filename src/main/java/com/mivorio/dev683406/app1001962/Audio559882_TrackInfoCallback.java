/*
 * Answers a track-info lookup for one AudioItem by filling Audio559892's trackInfo fields from the
 * item and the result, then showing dialog 2. Dialog 3 is removed and resetPreTrackUrl runs before
 * any field is written.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559882_TrackInfoCallback implements TrackInfoListener {

   final AudioItem item;
   final Audio559892 activity;


   Audio559882_TrackInfoCallback(Audio559892 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioResult trackInfo) {
      this.activity.removeDialog(3);
      this.activity.resetPreTrackUrl();
      this.activity.trackInfoTitle = this.item.title;
      // If the result is null, the three fields are set to empty strings instead of being left
      // alone.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setTrackInfoDialogStrings();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
