/*
 * Passes a successful AudioResult, together with the AudioItem given at construction, to
 * Audio559892.showTrackInfo. On failure it records the message only for codes -1 and -3.
 */
package com.mivorio.dev683406.app1001962;

    final class Audio559881_TrackResultCallback
            implements ResultCallbacks.ResultListener
    {

        @Override
        public final void onResult(AudioResult trackresult)
        {
            outer.showTrackInfo(audiotrack, trackresult);
        }

        @Override
        public final void onFailure(String s, int i)
        {
            // The default case returns without storing, so for example code 0 leaves lastBadHtml
            // as it was.
            switch (i)
            {
            default:
                return;

            case -1: 
            case -3: 
                outer.lastBadHtml = s;
                break;
            }
        }

        final Audio559892 outer;
        final AudioItem audiotrack;

        Audio559881_TrackResultCallback(Audio559892 audio, AudioItem audioitem)
        {
            outer = audio;
            audiotrack = audioitem;
        }
}
