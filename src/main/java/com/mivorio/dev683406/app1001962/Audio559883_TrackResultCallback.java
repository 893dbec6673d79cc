/*
 * Sends a successful result with its AudioItem to Audio559883.showTrackInfo. On failure it keeps
 * the message in lastBadHtml only for certain codes.
 */
package com.mivorio.dev683406.app1001962;

// Anonymous inner class for listener implementation
final class Audio559883_TrackResultCallback implements ResultCallbacks.ResultListener {

	@Override
    public final void onResult(AudioResult result)
    {
        owner.showTrackInfo(item, result);
    }

	@Override
	public final void onFailure(String html, int resultCode) {
		// Only -3 and -1 store the message, and codes such as -2 leave lastBadHtml unchanged.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

    final Audio559883 owner;
    final AudioItem item;

    Audio559883_TrackResultCallback(Audio559883 audio559883, AudioItem audioitem)
    {
        super();
        owner = audio559883;
        item = audioitem;
    }
}
