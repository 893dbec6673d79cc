/*
 * Hands a successful result and its AudioItem to Audio559884.showTrackInfo.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559884_TrackResultCallback
  implements ResultCallbacks.ResultListener
{
  final Audio559884 activity;
  final AudioItem item;

  Audio559884_TrackResultCallback(Audio559884 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onFailure(String response, int code)
  {
    // Only codes -3 and -1 keep the response in lastBadHtml. Every other code is ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = response;
  }
}
