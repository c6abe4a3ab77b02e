/*
 * Runnable for a Radio92582 activity that removes dialog 3 and calls clearTrackInfoState and
 * resetTrackInfoDisplay. It assigns the trackInfo fields from the item, calls
 * updateTrackInfoViews, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92582FallbackTrackInfo implements Runnable {
	final Radio92582 radio;
	final AudioItem item;
	
	@Override
	public final void run() {
		// This is the same display path as a successful lookup, but with no lookup data: only the
		// item's title and description are filled in.
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.resetTrackInfoDisplay();
		radio.trackInfoTitle = item.title;
		// Empty strings, not null, keep updateTrackInfoViews fed with text.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		// The description, like the title, comes only from the item.
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	Radio92582FallbackTrackInfo(Radio92582 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
}
