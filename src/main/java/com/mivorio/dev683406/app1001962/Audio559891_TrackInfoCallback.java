/*
 * Receives a track-info lookup for one AudioItem, closes dialog 3 and opens dialog 2. The dialog
 * shows the item's title and description plus the lookup's artist, album and year, and the
 * shoutcast field is always emptied.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559891_TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio559891 owner;

    Audio559891_TrackInfoCallback(Audio559891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        owner.removeDialog(3);
        owner.resetPreTrackUrl();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with these three fields blanked so an earlier
        // track's values do not remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogStrings();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
