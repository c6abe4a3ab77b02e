/*
 * Callback that turns a TrackInfo result for one AudioItem into the Radio92507 track info dialog.
 * It removes dialog 3, stops the refresh animation, fills the trackInfo fields, updates the views,
 * sets showingTrackInfo, starts the refresh animation and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92507TrackInfoListener implements TrackInfoListener {
	Radio92507TrackInfoListener(Radio92507 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared. Title and description come from the item whether or not a result
		// arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only after every trackInfo field is assigned, so the views get this track's
		// values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.startRefreshAnimation();
		radio.showDialog(2);
	}

	private final Radio92507 radio;
	private final AudioItem item;
}
