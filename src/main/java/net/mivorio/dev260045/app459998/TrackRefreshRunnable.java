/*
 * Shows the track-info dialog for an AudioItem without any lookup data. Title and description come
 * from the item, and every other field is left blank.
 */
package net.mivorio.dev260045.app459998;

final class TrackRefreshRunnable implements Runnable {
    final Radio92502 owner;
    final AudioItem item;

    TrackRefreshRunnable(Radio92502 o, AudioItem ai) {
        super();
        owner = o;
        item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike TrackInfoCallback, this sets the pause button before the fields are filled.
        owner.setTrackInfoPauseButton();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfoTags();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
