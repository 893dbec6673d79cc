/*
 * Passes a successful result for one AudioItem on to Audio559892.showTrackInfo. On failure it
 * keeps the html in lastBadHtml only for some codes.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559888_TrackResultCallback implements ResultCallbacks.ResultListener
{

         final Audio559892 audio;
         final AudioItem item;

         Audio559888_TrackResultCallback(Audio559892 audio, AudioItem audioitem)
         {
                  this.audio = audio;
                  item = audioitem;
         }

         @Override
         public final void onResult(AudioResult result)
         {
        	 audio.showTrackInfo(item, result);
         }

         @Override
         public final void onFailure(String html, int i)
         {
        	 // Codes -3 and -1 store the html. Any other code, for example -2, leaves lastBadHtml
        	 // untouched.
        	 if (i == -3 || i == -1) {
        		 audio.lastBadHtml = html;
        	 }
         }
}
