package com.mivorio.dev683406.app1001962;

/**
 * Shows the same dialog as Audio559890$17 without track info. Only the title and description come
 * from the AudioItem, and the other fields are emptied.
 */
final class Audio559890$18
  implements Runnable
{
  final Audio559890 this$0;
  final AudioItem val$a;

  Audio559890$18(Audio559890 paramAudio559890, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559890;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio559890.access$5300(this.this$0);
    Audio559890.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$a.description;
    Audio559890.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
