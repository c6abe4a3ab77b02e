/*
 * Runnable that opens Radio92572's track info dialog from an AudioItem alone. It removes dialog 3,
 * calls resetTrackInfo and refreshPlayControls, copies title and description and blanks the rest.
 * It then calls updateTrackInfoState, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92572FallbackTrackInfo implements Runnable {

	final Radio92572 radio;
	final AudioItem item;

	Radio92572FallbackTrackInfo(Radio92572 arg1, AudioItem item) {
		super();
		this.radio = arg1;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the lookup result path, but with no lookup data: artist, album and year
		// are always cleared.
		this.radio.removeDialog(3);
		Radio92572.resetTrackInfo(this.radio);
		Radio92572.refreshPlayControls(this.radio);
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		// The shoutcast text is blanked as well.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		Radio92572.updateTrackInfoState(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
