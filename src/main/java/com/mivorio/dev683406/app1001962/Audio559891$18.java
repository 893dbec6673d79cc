package com.mivorio.dev683406.app1001962;

final class Audio559891$18 implements Runnable {

    final AudioItem item;
    final Audio559891 owner;

    Audio559891$18(Audio559891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissParseProgress();
        owner.resetTrackInfoDialogsShowing();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.parseTrackInfoShoutcast();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
