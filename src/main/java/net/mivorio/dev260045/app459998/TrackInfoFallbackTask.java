/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the track's own title and
 * description. The artist, album, year and shoutcast fields are blanked, and showingTrackInfo is
 * set before the dialog opens.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoFallbackTask
    implements Runnable
{

    final Radio92517 owner;
    final AudioItem track;

    TrackInfoFallbackTask(Radio92517 radio, AudioItem audioitem)
    {
        owner = radio;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoStatus();
        owner.prepareTrackInfoDialog();
	    owner.trackInfoTitle = track.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = track.description;
	    owner.updateTrackInfoViews();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
