/*
 * Passes the item and lookup result to Radio92477.loadTrackInfo.
 */
package net.mivorio.dev260045.app459998;

final class Radio92477LookupListener implements MetadataFetchTask.LookupListener {
	final Radio92477 radio;
	final AudioItem item;
	Radio92477LookupListener(Radio92477 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLookupError(String url, int code) {
		// Only codes -3 and -1 store the failing URL in lastBadHtml; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Radio92477.loadTrackInfo(radio, item, result);
	}
}
