/*
 * Passed to MetadataFetchTask for one AudioItem. Error codes -3 and -1 store the passed string in
 * radio.lastHtml, and a result goes to Radio190662.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

/**
 * Lookup callback bound to one item, so a success is handed back together with the item it was
 * started for.
 */
final class Radio190662LookupListener implements MetadataFetchTask.LookupListener {
    /**
     * Reference to the outer activity
     */
    final Radio190662 radio;
    final AudioItem item;


    Radio190662LookupListener(final Radio190662 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onLookupError(final String url, final int code) {
		// only these two error codes keep the returned text
		if (code != -3 && code != -1)
		{
			// Any other code returns here and leaves lastHtml as it was; a later matching error
			// overwrites it.
			return;
		}
		radio.lastHtml = url;
	}

    @Override
	public final void onLookupResult(final LookupResult result) {
		Radio190662.showTrackInfo(radio, item, result);
	}
}
