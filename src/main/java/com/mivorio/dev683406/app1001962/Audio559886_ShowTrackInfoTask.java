/*
 * A Runnable that shows Audio559886's track dialog for one AudioItem with only its title and
 * description. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559886_ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio559886 owner;

    Audio559886_ShowTrackInfoTask(Audio559886 audio559886, AudioItem audioitem)
    {
        owner = audio559886;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetPreTrackUrl();
        // prepareTrackInfoDialog is called before the fields are assigned.
        // setTrackInfoDialogStrings follows once all six are set.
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
