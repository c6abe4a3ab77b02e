/*
 * Callback that shows Radio92582's track info dialog for one AudioItem. It removes dialog 3, calls
 * clearTrackInfoState, assigns every trackInfo field and calls updateTrackInfoViews. It then sets
 * showingTrackInfo, calls resetTrackInfoDisplay and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92582TrackInfoListener implements TrackInfoListener {
	final Radio92582 radio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// The title and description always come from the item, never from trackInfo.
		radio.trackInfoTitle = item.title;
		
		// A null trackInfo leaves empty strings, so the views never receive null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared whatever was found.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Called after showingTrackInfo is set, while the fallback runnable calls it before any
		// field is assigned.
		radio.resetTrackInfoDisplay();
		radio.showDialog(2);
	}
	
	Radio92582TrackInfoListener(Radio92582 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
}
