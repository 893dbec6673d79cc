package com.mivorio.dev683406.app1001962;

final class Audio559888$18 implements Runnable
{
         final Audio559888 audio;
         final AudioItem item;

	        Audio559888$18(Audio559888 audio, AudioItem audioitem) {
	                 this.audio = audio;
	                 item = audioitem;
	        }

	     @Override
	     public final void run()
	        {
		         // This fallback fills the same fields as the null-trackinfo case of
		         // Audio559888$17. Only title and description come from the item, and everything
		         // else is blank.
		         audio.removeDialog(3);
		         Audio559888.access$5300(audio);
		         Audio559888.access$5500(audio);
	                  audio.trackInfoTitle = item.title;
	                  audio.trackInfoArtist = "";
	                  audio.trackInfoAlbum = "";
	                  audio.trackInfoYear = "";
	                  audio.trackInfoShoutcast = "";
	                  audio.trackInfoDescription = item.description;
	                  Audio559888.access$5100(audio);
	                  audio.showingTrackInfo = true;
	                  audio.showDialog(2);
	        }
}
