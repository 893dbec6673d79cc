/*
 * Writes one AudioItem's details into Audio559883's track fields when the track info arrives, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, and shoutcast is always blank.
 */
package com.mivorio.dev683406.app1001962;

// Anonymous inner class for listener implementation
final class Audio559883_TrackInfoCallback implements TrackInfoListener {

	@Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        owner.removeDialog(3);
        owner.resetPreTrackUrl();
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year with empty strings rather than keeping
        // earlier values.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.setTrackInfoDialogStrings();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio559883 owner;
    final AudioItem item;

    Audio559883_TrackInfoCallback(Audio559883 audio559883, AudioItem audioitem)
    {
        super();
        owner = audio559883;
        item = audioitem;
    }
}
