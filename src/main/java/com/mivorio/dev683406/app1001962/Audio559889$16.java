package com.mivorio.dev683406.app1001962;

final class Audio559889$16
        implements AudioLookup.Callback
{
    final Audio559889 this$0;
    final AudioItem val$item;

    Audio559889$16( Audio559889 audio, AudioItem item )
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult( AudioLookupResult result )
    {
        Audio559889.access$3300( this$0, val$item, result );
    }

    @Override
    public final void onError( String msg, int status )
    {
        // The message is stored in lookupError only for status -1 or -3. Any other status is
        // ignored.
        switch ( status )
        {
            default:
                return;
            case -1:
            case -3:
        }
        this$0.lookupError = msg;
    }
}
