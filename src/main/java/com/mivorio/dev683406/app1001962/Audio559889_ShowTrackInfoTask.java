package com.mivorio.dev683406.app1001962;

final class Audio559889_ShowTrackInfoTask
        implements Runnable
{
    final Audio559892 this$0;
    final AudioItem val$item;

    Audio559889_ShowTrackInfoTask( Audio559892 audio, AudioItem item )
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

        this$0.resetPreTrackUrl();
        this$0.prepareTrackInfoDialog();

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.setTrackInfoDialogStrings();

        this$0.showingTrackInfo = true;

        this$0.showDialog( 2 );
    }
}
