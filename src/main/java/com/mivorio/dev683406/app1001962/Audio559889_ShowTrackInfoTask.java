/*
 * A Runnable that opens Audio559892's track dialog for one AudioItem without lookup data. It keeps
 * the item's title and description and empties artist, album, year and shoutcast.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559889_ShowTrackInfoTask
        implements Runnable
{
    final Audio559892 owner;
    final AudioItem item;

    Audio559889_ShowTrackInfoTask( Audio559892 audio, AudioItem item )
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        owner.resetPreTrackUrl();
        // This prepares the dialog before assigning the fields. setTrackInfoDialogStrings and
        // showDialog(2) run only after they are all set.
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
