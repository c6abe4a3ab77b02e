/*
 * Shows dialog 2 using only the AudioItem's own title and description. Before that it removes
 * dialog 3 and stops both the scheduled fallback and the lookup. Artist, album, year and shoutcast
 * are blanked.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoFallbackRunnable implements Runnable {

    final Radio223632 owner;
    final AudioItem   item;

    TrackInfoFallbackRunnable(Radio223632 radioview, AudioItem audioitem) {
        owner = radioview;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unscheduleTrackInfoFallback();
        owner.cancelTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The viewer data is refreshed before showDialog(2), so the dialog opens with these
        // values.
        owner.updateTrackInfoViewerData();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
