/*
 * Routes a lookup for one AudioItem back to Audio559886. A result goes to showTrackInfo with that
 * item, and some failures keep their message in lastBadHtml.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559886_TrackResultCallback
    implements ResultCallbacks.ResultListener
{

    final AudioItem item;
    final Audio559886 owner;

    Audio559886_TrackResultCallback(Audio559886 audio559886, AudioItem audioitem)
    {
        owner = audio559886;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only error codes -3 and -1 record the message
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            break;
        }
        // Reached only from cases -3 and -1, because the default case returns first.
        owner.lastBadHtml = s;
    }
}
