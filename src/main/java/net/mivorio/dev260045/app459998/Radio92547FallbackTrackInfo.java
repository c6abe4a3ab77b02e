/*
 * Runnable, ShowInfoRunnable, that opens Radio92547's track info dialog 2 from an AudioItem alone.
 * Dialog 3 is removed, lookup and menu state are reset, title and description are copied, the
 * other fields are blanked, the views are refreshed and showingTrackInfo is set.
 */
package net.mivorio.dev260045.app459998;

/* package */final class ShowInfoRunnable implements Runnable {
	final Radio92547 radio;
	final AudioItem item;

	/* package */ShowInfoRunnable(Radio92547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio92547.resetLookupState(radio);
		Radio92547.refreshMenuItems(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio92547.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
