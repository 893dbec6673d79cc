package com.mivorio.dev683406.app1001962;

final class Audio559888_ShowTrackInfoTask implements Runnable
{
         final Audio559892 audio;
         final AudioItem item;

	        Audio559888_ShowTrackInfoTask(Audio559892 audio, AudioItem audioitem) {
	                 this.audio = audio;
	                 item = audioitem;
	        }

	     @Override
	     public final void run()
	        {
		         // This fallback fills the same fields as the null-trackinfo case of
		         // Audio559888_TrackInfoCallback. Only title and description come from the item, and everything
		         // else is blank.
		         audio.removeDialog(3);
		         audio.resetPreTrackUrl();
		         audio.prepareTrackInfoDialog();
	                  audio.trackInfoTitle = item.title;
	                  audio.trackInfoArtist = "";
	                  audio.trackInfoAlbum = "";
	                  audio.trackInfoYear = "";
	                  audio.trackInfoShoutcast = "";
	                  audio.trackInfoDescription = item.description;
	                  audio.setTrackInfoDialogStrings();
	                  audio.showingTrackInfo = true;
	                  audio.showDialog(2);
	        }
}
