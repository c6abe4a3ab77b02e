/*
 * Callback for one Radio92482 lookup. A result is sent to radio.showTrackInfo with the captured
 * item, and error codes -3 and -1 record their string in lastBadUrl.
 */
package net.mivorio.dev260045.app459998;

final class Radio92482LookupListener implements MetadataFetchTask.LookupListener {
	private final Radio92482 radio;
	private final AudioItem item;
	
	Radio92482LookupListener(Radio92482 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLookupError(String url, int code) {
	    switch (code) {
	    // Reasons -3 and -1 both record the URL; any other reason is ignored.
	    case -3:
	    case -1:
	    	// No break is needed because this is the last statement in the switch; a later
	    	// matching error overwrites the value.
	    	radio.lastBadUrl = url;
	    }
	}

	@Override
	public final void onLookupResult(LookupResult lookupResult) {
		radio.showTrackInfo(item, lookupResult);
	}

}
