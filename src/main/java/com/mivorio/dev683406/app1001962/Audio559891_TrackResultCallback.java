/*
 * Passes a lookup result and its AudioItem to Audio559891.showTrackInfo. On failure it keeps the
 * given string in lastBadHtml for certain codes.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559891_TrackResultCallback implements ResultCallbacks.ResultListener {

    final AudioItem item;
    final Audio559891 owner;

    Audio559891_TrackResultCallback(Audio559891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String originalUrl, int errorCode) {
        // Codes -3 and -1 store the string, here named originalUrl. The empty default ignores
        // every other code, so lastBadHtml keeps its earlier value.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = originalUrl;
                break;
            default:;
        }
    }

}
