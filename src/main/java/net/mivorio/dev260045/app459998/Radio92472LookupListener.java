/*
 * Lookup callback for one Radio92472 and AudioItem. Results go to Radio92472.accessLoadTrackInfo
 * with the item, and codes -3 and -1 store the error text in lastHtml.
 */
package net.mivorio.dev260045.app459998;

final class Radio92472LookupListener implements MetadataFetchTask.LookupListener {
	final Radio92472 radio;
	final AudioItem item;

	Radio92472LookupListener(Radio92472 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLookupError(String url, int code) {
		// The result text is kept only for status codes -3 and -1; all other codes are ignored.
		if (code == -3 || code == -1) {
			// Overwrites any earlier value.
			radio.lastHtml = url;
		}
	}

	@Override
	public final void onLookupResult(final LookupResult info) {
		Radio92472.accessLoadTrackInfo(radio, this.item, info);
	}
}
