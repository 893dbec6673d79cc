/*
 * Sends a lookup result and its AudioItem to Audio559892.showTrackInfo, and keeps some failure
 * messages in lastBadHtml.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559889_TrackResultCallback
        implements ResultCallbacks.ResultListener
{
    final Audio559892 owner;
    final AudioItem item;

    Audio559889_TrackResultCallback( Audio559892 audio, AudioItem item )
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult( AudioResult result )
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String msg, int status)
    {
        // Only -1 and -3 fall out of the switch to the store below. The default case returns
        // first, so other codes leave lastBadHtml as it was.
        switch ( status )
        {
            default:
                return;
            case -1:
            case -3:
        }
        owner.lastBadHtml = msg;
    }
}
