/*
 * Shows the track info dialog with only what the AudioItem holds. It takes the title and
 * description from the item, blanks the artist, album, year and shoutcast fields, and rebuilds the
 * text before opening dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoFallback implements Runnable {
    final Radio92601 owner;
    final AudioItem item;

    TrackInfoFallback(Radio92601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(3);
        // The loading state is cleared and the view refreshed before the fields are filled and the
        // text is rebuilt from them.
        owner.clearTrackInfoLoading();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
