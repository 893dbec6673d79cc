package com.mivorio.dev683406.app1001962;

final class Audio559888$16 implements TrackResolver.ResultListener
{

         final Audio559888 audio;
         final AudioItem item;

         Audio559888$16(Audio559888 audio, AudioItem audioitem)
         {
                  this.audio = audio;
                  item = audioitem;
         }

         @Override
         public final void onResult(TrackResult result)
         {
        	 Audio559888.access$3300(audio, item, result);
         }

         @Override
         public final void onError(String html, int i)
         {
        	 // Only codes -3 and -1 keep the returned html in lastBadHtml; any other code is
        	 // dropped with nothing recorded.
        	 if (i == -3 || i == -1) {
        		 audio.lastBadHtml = html;
        	 }
         }
}
