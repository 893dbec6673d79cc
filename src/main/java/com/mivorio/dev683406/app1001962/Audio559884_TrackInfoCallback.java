/*
 * Turns a track lookup result for one AudioItem into the track info dialog 2 on Audio559884. Only
 * artist, album and year come from the result, while title and description always come from the
 * item.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559884_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio559884 activity;
  final AudioItem item;

  Audio559884_TrackInfoCallback(Audio559884 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioResult info)
  {
    // Dialog 3 is closed first. Artist, album and year are blanked when info is null, and
    // updateTrackInfo runs before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.resetPreTrackUrl();
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Shoutcast is blanked whatever the result holds.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.setTrackInfoDialogStrings();
    this.activity.showingTrackInfo = true;
    // Here prepareTrackInfoDialog follows setTrackInfoDialogStrings, while
    // Audio559884_ShowTrackInfoTask calls it before the fields are set.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
