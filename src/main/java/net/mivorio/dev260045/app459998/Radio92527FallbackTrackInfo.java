/*
 * Runnable that shows Radio92527's track info dialog without lookup data. It removes dialog 3,
 * calls resetTrackInfo and updateRefreshItem, and sets the title and description from the item
 * with every other field blank. It then refreshes the view and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92527FallbackTrackInfo implements Runnable {
    final Radio92527 radio;
    final AudioItem item;

    Radio92527FallbackTrackInfo(Radio92527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio92527.resetTrackInfo(this.radio);
        Radio92527.updateRefreshItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio92527.refreshTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
