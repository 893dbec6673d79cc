package com.mivorio.dev683406.app1001962;

final class Audio559882$17 implements TrackInfoListener {

   final AudioItem item;
   final Audio559882 activity;


   Audio559882$17(Audio559882 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before the details dialog 2 opens.
      this.activity.removeDialog(3);
      Audio559882.hideTrackProgress(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // With no track info, artist, album and year become empty strings. The comment is always
      // cleared.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoComment = "";
      this.activity.trackInfoUrl = this.item.url;
      Audio559882.prepareTrackDisplay(this.activity);
      // Flagged ready before the display update and before dialog 2 is shown.
      this.activity.trackInfoReady = true;
      Audio559882.updateTrackInfoDisplay(this.activity);
      this.activity.showDialog(2);
   }
}
