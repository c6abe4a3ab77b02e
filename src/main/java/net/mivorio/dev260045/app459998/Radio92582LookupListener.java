/*
 * Listener pairing a Radio92582 activity with one AudioItem; a lookup result is handed to the
 * activity's loadTrackInfo together with that item.
 */
package net.mivorio.dev260045.app459998;

final class Radio92582LookupListener implements MetadataFetchTask.LookupListener {
	final Radio92582 radio;
	final AudioItem item;
	
	@Override
	public final void onLookupError(String url, int code) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
		// ignored here.
		if ((code == -3) || (code == -1)) {
			// Replaces any earlier value.
			radio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onLookupResult(LookupResult result) {
		radio.loadTrackInfo(item, result);
	}
	
	Radio92582LookupListener(Radio92582 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
}
