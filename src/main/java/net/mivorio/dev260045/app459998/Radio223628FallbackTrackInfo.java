/*
 * Opens dialog 2 for an AudioItem without lookup data. Before that it closes dialog 3, resets
 * Radio223628's track info and refreshes the view.
 */
package net.mivorio.dev260045.app459998;

final class Radio223628FallbackTrackInfo implements Runnable {
    final Radio223628 radio;
    final AudioItem item;

    Radio223628FallbackTrackInfo(Radio223628 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Fallback path that shows only the item's title and description. All lookup fields are
        // left blank.
        radio.resetTrackInfo();
        // refreshTrackInfoView runs here before showingTrackInfo is set;
        // Radio223628TrackInfoListener calls it only after setting the flag.
        radio.refreshTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Pushes the newly written fields to the views before the dialog opens.
        radio.applyTrackInfoToViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
