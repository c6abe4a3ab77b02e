/*
 * Shows TRACK_INFO_DIALOG for an AudioItem with no lookup result. Before that it removes the
 * progress dialog and calls resetTrackInfoState and clearPendingLookup.
 */
package net.mivorio.dev260045.app459998;

final class Radio92482FallbackTrackInfo implements Runnable {
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOOKUP_PROGRESS_DIALOG = 3;

	private final Radio92482 radio;
	private final AudioItem item;
	
	Radio92482FallbackTrackInfo(Radio92482 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when there is no lookup result. It matches the null-result path of
		// Radio92482TrackInfoListener, with all lookup fields cleared to empty strings before the views are
		// refreshed.
		radio.removeDialog(TRACK_INFO_LOOKUP_PROGRESS_DIALOG);
		radio.resetTrackInfoState();
		// Runs before the fields are written and before showingTrackInfo is set;
		// Radio92482TrackInfoListener calls clearPendingLookup only after both.
		radio.clearPendingLookup();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Runs after all six fields hold this item's values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(TRACK_INFO_DIALOG);
	}

}
