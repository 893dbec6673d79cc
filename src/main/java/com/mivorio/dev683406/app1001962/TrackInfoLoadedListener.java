/*
 * Fills the Audio559887 track info fields once info arrives, taking title and description from the
 * item and artist, album and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev683406.app1001962;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio559887 mContext;
	final AudioItem mItem;

	TrackInfoLoadedListener(Audio559887 context, AudioItem item) {
		mContext = context;
		mItem = item;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		mContext.removeDialog(3);
		mContext.resetPreTrackUrl();
		mContext.trackInfoTitle = mItem.title;
		if (info != null) {
			mContext.trackInfoArtist = info.artist;
			mContext.trackInfoAlbum = info.album;
			mContext.trackInfoYear = info.year;
		}
		else {
			mContext.trackInfoArtist = "";
			mContext.trackInfoAlbum = "";
			mContext.trackInfoYear = "";
		}
		mContext.trackInfoShoutcast = "";
		mContext.trackInfoDescription = mItem.description;
		mContext.setTrackInfoDialogStrings();
		mContext.showingTrackInfo = true;
		mContext.prepareTrackInfoDialog();
		mContext.showDialog(2);
	}
}
