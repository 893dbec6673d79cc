package com.mivorio.dev683406.app1001962;

/**
 * Shows the same dialog as Audio559890_TrackInfoCallback without track info. Only the title and description come
 * from the AudioItem, and the other fields are emptied.
 */
final class Audio559890_ShowTrackInfoTask
  implements Runnable
{
  final Audio559890 owner;
  final AudioItem item;

  Audio559890_ShowTrackInfoTask(Audio559890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetPreTrackUrl();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setTrackInfoDialogStrings();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
