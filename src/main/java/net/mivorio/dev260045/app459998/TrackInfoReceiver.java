/*
 * Receives a TrackInfo and shows dialog 2 after removing dialog 3 and unscheduling the fallback.
 * Title and description always come from the AudioItem, and the shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoReceiver implements TrackInfoListener {

    final Radio223632 owner;
    final AudioItem   item;

    TrackInfoReceiver(Radio223632 radioview, AudioItem audioitem) {
        owner = radioview;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.unscheduleTrackInfoFallback();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank instead.
        if(ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViewerData();
        owner.showingTrackInfo = true;
        // The lookup is cancelled after the fields are filled and just before the dialog is shown.
        owner.cancelTrackInfoLookup();
        owner.showDialog(2);
    }
}
