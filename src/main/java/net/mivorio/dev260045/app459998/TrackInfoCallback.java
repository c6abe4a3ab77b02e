/*
 * Handles a track-info lookup result for a Radio92502 screen. It removes dialog 3, resets and
 * refills the owner's track-info fields from the result and the AudioItem, formats them and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio92502 owner;
    final AudioItem item;

    TrackInfoCallback(Radio92502 o, AudioItem ai) {
        super();
        owner = o;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while the title and description still
        // come from the item.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfoTags();
        owner.showingTrackInfo = true;
        owner.setTrackInfoPauseButton();
        owner.showDialog(2);
    }
}
