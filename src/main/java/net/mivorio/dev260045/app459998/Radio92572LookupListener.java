/*
 * Listener holding a Radio92572 activity and the AudioItem its lookup was started for. A result
 * reaches the static Radio92572.showTrackInfo together with that item.
 */
package net.mivorio.dev260045.app459998;

final class Radio92572LookupListener implements MetadataFetchTask.LookupListener {

	final Radio92572 radio;
	final AudioItem item;

	Radio92572LookupListener(Radio92572 arg1, AudioItem item) {
		super();
		this.radio = arg1;
		this.item = item;
	}

	@Override
	public final void onLookupError(final String url, final int code) {
		// Only codes -3 and -1 store the url in lastBadHtml; all other errors are ignored.
		if (code != -3 && code != -1) {
			return;
		}
		// Replaces any value stored before.
		this.radio.lastBadHtml = url;
	}

	@Override
	public final void onLookupResult(final LookupResult lookupResult) {
		Radio92572.showTrackInfo(this.radio, this.item, lookupResult);
	}
}
