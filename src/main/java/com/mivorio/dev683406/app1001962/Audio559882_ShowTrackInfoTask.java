/*
 * Runnable that replaces dialog 3 with the track info dialog 2 for one AudioItem on Audio559892,
 * filling the activity's trackInfo fields from the item alone.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559882_ShowTrackInfoTask implements Runnable {

   final AudioItem item;
   final Audio559892 activity;


   Audio559882_ShowTrackInfoTask(Audio559892 activity, AudioItem item) {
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
      this.activity.resetPreTrackUrl();
      // prepareTrackInfoDialog runs here before the fields are assigned, the reverse of the order
      // in Audio559882_TrackInfoCallback.
      this.activity.prepareTrackInfoDialog();
      // Only title and description come from the item; artist, album, year and shoutcast are set
      // to empty strings.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setTrackInfoDialogStrings();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
