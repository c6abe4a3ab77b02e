package net.mivorio.dev260045.app459998;

/**
 * Opens dialog 2 with only the item's title and location; every other field is empty.
 */
final class Radio92487$17 implements Runnable {
    private final AudioItem item;
    private final Radio92487 radio;

    Radio92487$17(Radio92487 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio92487.dismissLoadingState(this.radio);
        // The reset comes before the fields are set here, so it cannot clear them.
        Radio92487.resetTrackInfo(this.radio);
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoGenre = "";
        this.radio.infoComment = "";
        this.radio.infoLocation = this.item.location;
        Radio92487.refreshTrackFields(this.radio);
        this.radio.trackInfoAvailable = true;
        this.radio.showDialog(2);
    }
}
