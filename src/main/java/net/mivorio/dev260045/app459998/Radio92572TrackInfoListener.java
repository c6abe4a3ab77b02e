/*
 * Callback that turns an optional TrackInfo for one AudioItem into Radio92572's track info dialog.
 * After removing dialog 3 and calling resetTrackInfo, it assigns all trackInfo fields and calls
 * updateTrackInfoState. It then sets showingTrackInfo, calls refreshPlayControls and finally shows
 * dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92572TrackInfoListener implements TrackInfoListener {

	final Radio92572 radio;
	final AudioItem item;

	Radio92572TrackInfoListener(Radio92572 arg1, AudioItem item) {
		super();
		this.radio = arg1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Title and description always come from the item; artist,
		// album and year are blank when trackInfo is null.
		this.radio.removeDialog(3);
		Radio92572.resetTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Blanked on every call, whatever trackInfo holds.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Runs only after every field is assigned, so it sees this track's values.
		Radio92572.updateTrackInfoState(this.radio);
		// Set before showDialog so the dialog is built in the track-info state.
		this.radio.showingTrackInfo = true;
		Radio92572.refreshPlayControls(this.radio);
		final Radio92572 radio92552 = this.radio;
		final int id = 2;
		radio92552.showDialog(id);
	}
}
