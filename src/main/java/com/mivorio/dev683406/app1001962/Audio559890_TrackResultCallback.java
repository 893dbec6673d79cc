/*
 * Hands a successful result and its AudioItem to Audio559890.showTrackInfo. Some failures keep
 * their message in lastBadHtml.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559890_TrackResultCallback
  implements ResultCallbacks.ResultListener
{
  final Audio559890 owner;
  final AudioItem item;

  Audio559890_TrackResultCallback(Audio559890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult trackResult)
  {
    this.owner.showTrackInfo(this.item, trackResult);
  }

  @Override
  public final void onFailure(String errorMessage, int errorCode)
  {
    // The default case returns first, so only -3 and -1 reach the assignment below.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = errorMessage;
  }
}
