/*
 * Fills the track-info fields from the item and the received TrackInfo, closes dialog 3, refreshes
 * the track-info and playback views and opens dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoReceiver implements net.mivorio.dev260045.app459998.TrackInfoListener {
    TrackInfoReceiver(final Radio92497 app, final AudioItem item) {
        this.app  = app;
        this.item = item;
    }

    private final Radio92497 app;
    private final AudioItem item;

    @Override public final void onTrackInfo(final TrackInfo info) {
        app.removeDialog(3);
        Radio92497.clearLookupState(app);

        app.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank, so the title and
        // description from the item always appear.
        if (info != null) {
            app.trackInfoArtist = info.artist;
            app.trackInfoAlbum = info.album;
            app.trackInfoYear = info.year;
        } else {
            app.trackInfoArtist = "";
            app.trackInfoAlbum = "";
            app.trackInfoYear = "";
        }
        app.trackInfoShoutcast = "";
        app.trackInfoDescription = item.description;

        Radio92497.updateTrackInfoViews(app);
        app.showingTrackInfo = true;
        Radio92497.updatePlaybackViews(app);
        app.showDialog(2);
    }
}
