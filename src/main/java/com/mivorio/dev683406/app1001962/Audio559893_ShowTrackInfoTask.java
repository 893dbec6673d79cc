/*
 * When run, swaps dialog 3 for dialog 2 filled from the AudioItem alone: its title and
 * description, with artist, album, year and shoutcast emptied. prepareTrackInfoDialog runs before
 * the fields are set.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559893_ShowTrackInfoTask
	implements Runnable
{

	final AudioItem item;
	final Audio559893 owner;
	Audio559893_ShowTrackInfoTask( Audio559893 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.resetPreTrackUrl();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDialogStrings();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
