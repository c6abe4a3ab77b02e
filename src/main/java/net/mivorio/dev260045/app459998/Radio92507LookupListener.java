/*
 * Lookup listener tied to a Radio92507 activity and the AudioItem it was created for. Results go
 * to the activity's showTrackInfo with that item, while errors only ever set lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class Radio92507LookupListener implements TrackLookup.LookupListener {
	Radio92507LookupListener(Radio92507 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 store the returned HTML on the activity. All other codes are
		// ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = badHtml;
	}

	@Override
	public final void onResult(LookupResult result) {
		radio.showTrackInfo(item, result);
	}

	private final Radio92507 radio;
	private final AudioItem item;
}
