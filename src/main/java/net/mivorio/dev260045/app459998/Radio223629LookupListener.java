/*
 * Lookup callback bound to one Radio223629 and AudioItem. It stores error text from codes -3 and
 * -1 in owner.lastHtml and sends results to Radio223629.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

final class Radio223629LookupListener implements MetadataFetchTask.LookupListener {
	final Radio223629 owner;
	final AudioItem item;

	Radio223629LookupListener(final Radio223629 radio223629, final AudioItem audioItem) {
		owner = radio223629;
		item = audioItem;
	}

	@Override
	public final void onLookupError(final String url, final int code) {
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			// A later matching error overwrites the earlier one, so only the last is kept.
			owner.lastHtml = url;
		}
	}

	@Override
	public final void onLookupResult(final LookupResult lookupResult) {
		// Forwards the result together with the item captured when this listener was created.
		Radio223629.showTrackInfo(owner, item, lookupResult);
	}
}
