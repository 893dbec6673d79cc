package com.mivorio.dev683406.app1001962;

/**
 * Fills Audio559890's track fields for one AudioItem, then replaces dialog 3 with dialog 2.
 */
final class Audio559890_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio559890 this$0;
  final AudioItem val$a;

  Audio559890_TrackInfoCallback(Audio559890 paramAudio559890, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559890;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(AudioResult paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetPreTrackUrl();
    this.this$0.trackInfoTitle = this.val$a.title;
    // With no track info, artist, album and genre are set to empty strings so values from an
    // earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The comment is always cleared. Title and description always come from the AudioItem, not
    // from the track info.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.setTrackInfoDialogStrings();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
