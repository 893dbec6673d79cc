/*
 * Passes a fetched result for its item to showTrackInfo and keeps failing page HTML for some
 * failures.
 */
package com.mivorio.dev683406.app1001962;

final class TrackResultListener implements ResultCallbacks.ResultListener {
	final Audio559887 mContext;
	final AudioItem mItem;

	TrackResultListener(Audio559887 context, AudioItem item) {
		mContext = context;
		mItem = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		mContext.showTrackInfo(mItem, result);
	}

	@Override
	public final void onFailure(String badPageHtml, int status) {
		// Only these two statuses store the HTML in lastBadHtml; any other failure is ignored.
		if ((status == -3)
				|| (status == -1)) {
			mContext.lastBadHtml = badPageHtml;
		}
	}
}
