/*
 * Fills the owner's track info dialog when a lookup answers: title and description come from the
 * item, and artist, album and year come from the result, or are empty strings when the result is
 * null.
 */
package com.mivorio.dev683406.app1001962;

/*********************************************************************************************************************
 TRACK INFO CALLBACK

*********************************************************************************************************************/
final class TrackInfoCallback implements TrackInfoListener {

  final Audio559892 owner;
  final AudioItem item;
  TrackInfoCallback(final Audio559892 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final AudioResult trackInfo) {
    owner.removeDialog(3);
    owner.resetPreTrackUrl();

    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.setTrackInfoDialogStrings();
    owner.showingTrackInfo = true;
    // Unlike ShowTrackInfoTask, this calls prepareTrackInfoDialog after the strings are set and
    // the flag is raised, just before showDialog.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
