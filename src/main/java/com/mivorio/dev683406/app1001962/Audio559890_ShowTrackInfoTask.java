package com.mivorio.dev683406.app1001962;

/**
 * Shows the same dialog as Audio559890_TrackInfoCallback without track info. Only the title and description come
 * from the AudioItem, and the other fields are emptied.
 */
final class Audio559890_ShowTrackInfoTask
  implements Runnable
{
  final Audio559890 this$0;
  final AudioItem val$a;

  Audio559890_ShowTrackInfoTask(Audio559890 paramAudio559890, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559890;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetPreTrackUrl();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.setTrackInfoDialogStrings();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
