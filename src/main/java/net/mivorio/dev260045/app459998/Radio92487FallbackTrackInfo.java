/*
 * Closes dialog 3 and calls dismissLoadingState and resetTrackInfo. It then writes the item's
 * title and description with blank tag fields, refreshes them and opens dialog 2.
 */
package net.mivorio.dev260045.app459998;

/**
 * Opens dialog 2 with only the item's title and description; every other field is empty.
 */
final class Radio92487FallbackTrackInfo implements Runnable {
    private final AudioItem item;
    private final Radio92487 radio;

    Radio92487FallbackTrackInfo(Radio92487 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio92487.dismissLoadingState(this.radio);
        // The reset comes before the fields are set here, so it cannot clear them.
        Radio92487.resetTrackInfo(this.radio);
        // Radio92487TrackInfoListener calls resetTrackInfo only after its fields and flag are set,
        // whereas here it runs before any field is written.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Runs after all six fields are written, so the refresh reads this item's values.
        Radio92487.refreshTrackFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
