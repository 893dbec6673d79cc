package com.mivorio.dev683406.app1001962;

final class Audio559882$16 implements AudioLookup.AudioCallbackListener {

   final AudioItem item;
   final Audio559882 activity;


   Audio559882$16(Audio559882 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      Audio559882.applyTrackResult(this.activity, this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 store the message for later display. Every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastErrorMessage = message;
      default:
      }
   }
}
