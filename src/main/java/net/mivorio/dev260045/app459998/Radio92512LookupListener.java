/*
 * Lookup listener for one AudioItem on a Radio92512 activity. Results go to handleLookupResult
 * with that item, and error reports only ever touch lastBadHtml, replacing any value stored there
 * before.
 */
package net.mivorio.dev260045.app459998;

/**
 * Hands lookup results for the item captured at request time back to Radio92512.
 */
final class Radio92512LookupListener implements MetadataFetchTask.LookupListener {

	final Radio92512 outer;
	final AudioItem item;

	Radio92512LookupListener(final Radio92512 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onLookupError(String url, final int code) {

		// Only error codes -3 and -1 keep their message.
		if (code == -3 || code == -1) {

			outer.lastBadHtml = url;
		} // if
	} // onLookupError

	@Override
	public final void onLookupResult(LookupResult result) {
		
		outer.handleLookupResult(item, result);
	} // onLookupResult
}
