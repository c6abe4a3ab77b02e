/*
 * Runnable for a Radio92507 activity that removes dialog 3 and stops, then restarts, the refresh
 * animation. It sets the trackInfo fields from the item, updates the views and shows dialog 2 with
 * showingTrackInfo set.
 */
package net.mivorio.dev260045.app459998;

/**
 * Fills the track info from the item alone, with no lookup result.
 */
final class Radio92507FallbackTrackInfo implements Runnable {
	Radio92507FallbackTrackInfo(Radio92507 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.startRefreshAnimation();
		// The other fields are cleared so values from an earlier track do not appear in dialog 2.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio92507 radio;
	private final AudioItem item;
}
