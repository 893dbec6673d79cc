/*
 * Shows the track info dialog with only the item's own title and description and with the artist,
 * album, year and shoutcast fields cleared, by filling the owner's fields before opening dialog 2.
 */
package com.mivorio.dev683406.app1001962;

/*********************************************************************************************************************
 SHOW TRACK INFO TASK
*********************************************************************************************************************/
final class ShowTrackInfoTask implements Runnable {

  final Audio559892 owner;
  final AudioItem item;
  ShowTrackInfoTask(final Audio559892 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {

    owner.removeDialog(3);
    owner.resetPreTrackUrl();
    owner.prepareTrackInfoDialog();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.setTrackInfoDialogStrings();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
