/*
 * Writes one AudioItem's track details into Audio559893's trackInfo fields when the lookup
 * answers, then removes dialog 3 and shows dialog 2. Title and description come from the item, and
 * shoutcast is always blank.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559893_TrackInfoCallback
	implements TrackInfoListener
{

	final AudioItem item;
	final Audio559893 owner;
	Audio559893_TrackInfoCallback( Audio559893 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( AudioResult info )
	{
		owner.removeDialog( 3 );
		owner.resetPreTrackUrl();
		owner.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year.
		if ( info != null )
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDialogStrings();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog( 2 );
	}
}
