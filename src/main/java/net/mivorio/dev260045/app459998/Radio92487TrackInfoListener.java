/*
 * After dialog 3 is removed and dismissLoadingState runs, the six track info fields are written
 * from the item and the TrackInfo. refreshTrackFields then shows them, showingTrackInfo is set and
 * resetTrackInfo is called before dialog 2 opens.
 */
package net.mivorio.dev260045.app459998;

/**
 * Fills the radio's info fields from the track info and opens dialog 2.
 */
final class Radio92487TrackInfoListener implements TrackInfoListener {
    private final AudioItem item;
    private final Radio92487 radio;

    Radio92487TrackInfoListener(Radio92487 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio92487.dismissLoadingState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            // Copied as they are, so null fields inside a non-null TrackInfo stay null.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The SHOUTcast text is always empty, and title and description always come from the item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Runs once every field holds this item's values.
        Radio92487.refreshTrackFields(this.radio);
        this.radio.showingTrackInfo = true;
        // Called after the fields and the flag are set, unlike Radio92487FallbackTrackInfo, which
        // calls it before writing them.
        Radio92487.resetTrackInfo(this.radio);
        // All fields and the available flag are set before the dialog is shown.
        this.radio.showDialog(2);
    }
}
