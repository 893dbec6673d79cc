/*
 * Fills Audio559886's trackInfo fields for one AudioItem when the lookup answers, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and shoutcast is
 * always blank.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559886_TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio559886 owner;

    Audio559886_TrackInfoCallback(Audio559886 audio559886, AudioItem audioitem)
    {
        owner = audio559886;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        owner.removeDialog(3);
        owner.resetPreTrackUrl();

        owner.trackInfoTitle = item.title;

        // With a result, artist, album and year are copied from it. With null, they become empty
        // strings.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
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
