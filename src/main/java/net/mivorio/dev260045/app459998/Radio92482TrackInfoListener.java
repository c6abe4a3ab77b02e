/*
 * Applies the TrackInfo for one AudioItem to Radio92482. The progress dialog is removed, the state
 * reset, the six track fields written, the views updated, the flag set and the pending lookup
 * cleared before TRACK_INFO_DIALOG opens.
 */
package net.mivorio.dev260045.app459998;

final class Radio92482TrackInfoListener implements TrackInfoListener {
	/**
	 * These dialog ids must equal the ones in Radio92482FallbackTrackInfo and $18.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOOKUP_PROGRESS_DIALOG = 3;

	private final Radio92482 radio;
	private final AudioItem item;
	
	Radio92482TrackInfoListener(Radio92482 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The progress dialog is removed before the info dialog is shown.
		radio.removeDialog(TRACK_INFO_LOOKUP_PROGRESS_DIALOG);
		radio.resetTrackInfoState();
		radio.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings. The fields are set before
		// updateTrackInfoViews so that the views show them.
		if (result != null) {
			// Copied as they are, so null fields in a non-null result stay null.
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// Blank on both branches.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Cleared only after the flag is set, unlike the fallback Runnable, which clears it before
		// writing any field.
		radio.clearPendingLookup();
		radio.showDialog(TRACK_INFO_DIALOG);
	}
}
