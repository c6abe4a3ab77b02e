/*
 * Closes dialog 3, clears the lookup state and refreshes the playback views, then fills the
 * track-info fields from the item alone, blanking artist, album, year and shoutcast, and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class EmptyTrackInfoRunnable implements Runnable {

    EmptyTrackInfoRunnable(final Radio92497 app, final AudioItem item) {
        this.app    = app;
        this.item   = item;
    }

    private final Radio92497 app;
    private final AudioItem item;

    @Override public final void run() {
        app.removeDialog(3);
        Radio92497.clearLookupState(app);
        Radio92497.updatePlaybackViews(app);

        app.trackInfoTitle = item.title;
        app.trackInfoArtist = "";
        app.trackInfoAlbum = "";
        app.trackInfoYear = "";
        app.trackInfoShoutcast = "";
        app.trackInfoDescription = item.description;
        Radio92497.updateTrackInfoViews(app);
        app.showingTrackInfo = true;
        app.showDialog(2);
    }
}
