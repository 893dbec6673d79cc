package com.mivorio.dev683406.app1001962;

final class Audio559889_TrackInfoCallback
        implements TrackInfoListener
{
    final Audio559892 this$0;
    final AudioItem val$item;

    Audio559889_TrackInfoCallback( Audio559892 audio, AudioItem item )
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        this$0.removeDialog( 3 );

        this$0.resetPreTrackUrl();

        this$0.trackInfoTitle = val$item.title;

        // A null trackInfo clears artist, album and genre, so values from an earlier track are not
        // shown.
        if ( trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // The comment is always empty; the location always comes from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.setTrackInfoDialogStrings();

        this$0.showingTrackInfo = true;

        this$0.prepareTrackInfoDialog();
        this$0.showDialog( 2 );
    }
}
