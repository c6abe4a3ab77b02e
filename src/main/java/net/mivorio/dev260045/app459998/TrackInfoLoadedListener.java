/*
 * Shows a track-info result for one audio item in the owner. The title and description come from
 * the item, while artist, album and year come from the result; the Shoutcast field is cleared
 * before the views and menu refresh and the dialog is shown.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio253127 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Radio253127 r, AudioItem i) {
        owner = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        Radio253127.resetLookupState(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (ti != null) {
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
        Radio253127.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio253127.refreshMenuItems(owner);
        owner.showDialog(2);
    }
}
