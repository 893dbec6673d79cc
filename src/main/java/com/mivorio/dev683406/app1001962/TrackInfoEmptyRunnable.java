/*
 * Fills the Audio559887 track info fields with the item's title and description, blanks the other
 * fields, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev683406.app1001962;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio559887 mContext;
	final AudioItem mItem;

	TrackInfoEmptyRunnable(Audio559887 context, AudioItem item) {
		mContext = context;
		mItem = item;
	}

	@Override
	public final void run() {
		mContext.removeDialog(3);
		mContext.resetPreTrackUrl();
		// Here the dialog is prepared before the fields are set, while TrackInfoLoadedListener
		// prepares it after.
		mContext.prepareTrackInfoDialog();
		mContext.trackInfoTitle = mItem.title;
		mContext.trackInfoArtist = "";
		mContext.trackInfoAlbum = "";
		mContext.trackInfoYear = "";
		mContext.trackInfoShoutcast = "";
		mContext.trackInfoDescription = mItem.description;
		mContext.setTrackInfoDialogStrings();
		mContext.showingTrackInfo = true;
		mContext.showDialog(2);
	}
}
