package com.mivorio.dev683406.app1001962;

final class Audio559882$18 implements Runnable {

   final AudioItem item;
   final Audio559882 activity;


   Audio559882$18(Audio559882 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fallback that opens dialog 2 with only the item's title and url, with artist, album, year and
    * comment cleared.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio559882.hideTrackProgress(this.activity);
      Audio559882.updateTrackInfoDisplay(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoUrl = this.item.url;
      Audio559882.prepareTrackDisplay(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
