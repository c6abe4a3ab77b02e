/*
 * Receives track info for one item, closes dialog 3, and fills the radio's info fields from the
 * item and result. It then refreshes the text and the menu state and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92477TrackInfoListener implements TrackInfoListener {
	final Radio92477 radio;
	final AudioItem item;
	Radio92477TrackInfoListener(Radio92477 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio92477.clearLoadingState(radio);
		radio.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of failing, so the dialog still
		// shows the item's title and description.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio92477.refreshTrackInfoText(radio);
		radio.showingTrackInfo = true;
		Radio92477.updateMenuState(radio);
		radio.showDialog(2);
	}
}
