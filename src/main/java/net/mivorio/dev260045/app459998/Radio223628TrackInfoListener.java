/*
 * Receives the TrackInfo for one AudioItem and moves Radio223628 from dialog 3 to dialog 2. It
 * resets track info, writes the six fields, applies them to the views, marks the info as showing,
 * refreshes the view and then shows the dialog.
 */
package net.mivorio.dev260045.app459998;

final class Radio223628TrackInfoListener implements TrackInfoListener {
    final Radio223628 radio;
    final AudioItem item;

    Radio223628TrackInfoListener(Radio223628 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // Clears earlier values first. A null trackInfo then leaves artist, album and year blank
        // instead of showing the previous track's values.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
        	// Copied as they are, so a null field inside a non-null TrackInfo stays null.
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // Blanked on both branches, even when a TrackInfo is present.
        radio.trackInfoShoutcast = "";
        // The title and description always come from the item, whatever the lookup returned.
        radio.trackInfoDescription = item.description;
        // Applied only after all six fields are written, so the views get this item's values.
        radio.applyTrackInfoToViews();
        // Set before the refresh so the refresh sees the info as showing.
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
