/*
 * Passes a successful lookup on to owner.showTrackInfo together with the item it was created for;
 * on failure it keeps the returned HTML in owner.lastBadHtml, but only for error codes -3 and -1.
 */
package com.mivorio.dev683406.app1001962;

/*********************************************************************************************************************
 TRACK RESULT CALLBACK

*********************************************************************************************************************/
final class TrackResultCallback implements ResultCallbacks.ResultListener {

  final Audio559892 owner;
  final AudioItem item;
  TrackResultCallback(final Audio559892 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final AudioResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onFailure(final String html, final int errCode) {
    switch(errCode) {
      // Case -3 has no body and falls through, so both codes store the HTML; other codes are
      // ignored.
      case -3:
      case -1:
        owner.lastBadHtml = html;
    }
  }
}
