package com.mivorio.dev683406.app1001962;

/**
 * Result listener bound to one AudioItem. Results are passed to Audio559890 together with that
 * item.
 */
final class Audio559890_TrackResultCallback
  implements ResultCallbacks.ResultListener
{
  final Audio559890 this$0;
  final AudioItem val$a;

  Audio559890_TrackResultCallback(Audio559890 paramAudio559890, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559890;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult trackResult)
  {
    this.this$0.showTrackInfo(this.val$a, trackResult);
  }

  @Override
  public final void onFailure(String errorMessage, int errorCode)
  {
    // Only error codes -3 and -1 store the message on Audio559890. Any other code is ignored.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = errorMessage;
  }
}
