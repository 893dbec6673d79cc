package com.mivorio.dev683406.app1001962;

final class Audio559889$18
        implements Runnable
{
    final Audio559889 this$0;
    final AudioItem val$item;

    Audio559889$18( Audio559889 audio, AudioItem item )
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * This fallback shows dialog 2 with only the item's title and location. The other fields are
     * cleared so values from an earlier track don't show.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );

        Audio559889.access$5300( this$0);
        Audio559889.access$5500( this$0);

        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;

        Audio559889.access$5100( this$0);

        this$0.trackInfoShown = true;

        this$0.showDialog( 2 );
    }
}
