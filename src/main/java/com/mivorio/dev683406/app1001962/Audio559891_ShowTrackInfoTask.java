/*
 * Runnable that, when run, closes dialog 3, resets the pre-track URL and opens dialog 2 with the
 * AudioItem's title and description only. The artist, album, year and shoutcast fields are set to
 * empty strings.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559891_ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio559891 owner;

    Audio559891_ShowTrackInfoTask(Audio559891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetPreTrackUrl();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogStrings();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
