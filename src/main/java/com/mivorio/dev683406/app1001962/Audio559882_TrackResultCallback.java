/*
 * Forwards the lookup result with its AudioItem to showTrackInfo, and on failure keeps the
 * message.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559882_TrackResultCallback implements ResultCallbacks.ResultListener {

   final AudioItem item;
   final Audio559892 activity;


   Audio559882_TrackResultCallback(Audio559892 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onFailure(String message, int code) {
      switch(code) {
      // Cases -3 and -1 store the message and fall into the empty default. Any other code does
      // nothing.
      case -3:
      case -1:
         this.activity.lastBadHtml = message;
      default:
      }
   }
}
