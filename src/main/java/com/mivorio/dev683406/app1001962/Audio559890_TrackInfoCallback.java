/*
 * Loads one AudioItem's track details into Audio559890's trackInfo fields when the lookup answers,
 * then removes dialog 3 and shows dialog 2. The item gives title and description, and shoutcast is
 * always blank.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559890_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio559890 owner;
  final AudioItem item;

  Audio559890_TrackInfoCallback(Audio559890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioResult result)
  {
    this.owner.removeDialog(3);
    this.owner.resetPreTrackUrl();
    this.owner.trackInfoTitle = this.item.title;
    // Without a result, artist, album and year become empty strings rather than nulls.
    if (result != null)
    {
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setTrackInfoDialogStrings();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
