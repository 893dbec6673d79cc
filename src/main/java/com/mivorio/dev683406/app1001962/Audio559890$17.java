package com.mivorio.dev683406.app1001962;

/**
 * Fills Audio559890's track fields for one AudioItem, then replaces dialog 3 with dialog 2.
 */
final class Audio559890$17
  implements TrackInfoListener
{
  final Audio559890 this$0;
  final AudioItem val$a;

  Audio559890$17(Audio559890 paramAudio559890, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559890;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio559890.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    // With no track info, artist, album and genre are set to empty strings so values from an
    // earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    // The comment is always cleared. Title and description always come from the AudioItem, not
    // from the track info.
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$a.description;
    Audio559890.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio559890.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
