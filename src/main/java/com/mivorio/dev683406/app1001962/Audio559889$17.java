package com.mivorio.dev683406.app1001962;

final class Audio559889$17
        implements TrackInfoListener
{
    final Audio559889 this$0;
    final AudioItem val$item;

    Audio559889$17( Audio559889 audio, AudioItem item )
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo trackInfo )
    {
        this$0.removeDialog( 3 );

        Audio559889.access$5300( this$0 );

        this$0.trackTitle = val$item.title;

        // A null trackInfo clears artist, album and genre, so values from an earlier track are not
        // shown.
        if ( trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }

        // The comment is always empty; the location always comes from the item.
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;

        Audio559889.access$5100(this$0);

        this$0.trackInfoShown = true;

        Audio559889.access$5500(this$0);
        this$0.showDialog( 2 );
    }
}
