/*
 * Fills Audio559892's trackInfo fields for one AudioItem from the lookup answer, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item, and shoutcast is always
 * cleared.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559889_TrackInfoCallback
        implements TrackInfoListener
{
    final Audio559892 owner;
    final AudioItem item;

    Audio559889_TrackInfoCallback( Audio559892 audio, AudioItem item )
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        owner.removeDialog( 3 );

        owner.resetPreTrackUrl();

        owner.trackInfoTitle = item.title;

        // A null trackInfo sets artist, album and year to empty strings. Otherwise they are copied
        // from it.
        if ( trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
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
