package com.mivorio.dev683406.app1001962;

// Anonymous inner class for runnable implementation
final class Audio559883_ShowTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetPreTrackUrl();
		owner.prepareTrackInfoDialog();
		// showDialog(2) fills the dialog's views from these fields. Artist, album, year and
		// shoutcast are cleared, and title and description come from the item.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoDialogStrings();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

    final Audio559883 owner;
    final AudioItem item;

    Audio559883_ShowTrackInfoTask(Audio559883 audio559883, AudioItem audioitem)
    {
        super();
        owner = audio559883;
        item = audioitem;
    }
}
