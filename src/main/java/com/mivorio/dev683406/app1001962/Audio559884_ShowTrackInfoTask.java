/*
 * A Runnable that shows Audio559884's track dialog for one AudioItem without any lookup result.
 * Only title and description come from the item, and artist, album, year and shoutcast are
 * emptied.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559884_ShowTrackInfoTask
  implements Runnable
{
  final Audio559884 activity;
  final AudioItem item;

  Audio559884_ShowTrackInfoTask(Audio559884 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetPreTrackUrl();
    // Here prepareTrackInfoDialog runs before the fields are assigned. setTrackInfoDialogStrings
    // and showDialog(2) run after them.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.setTrackInfoDialogStrings();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
