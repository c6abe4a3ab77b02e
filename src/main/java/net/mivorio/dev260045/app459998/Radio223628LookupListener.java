/*
 * Callback for a MetadataFetchTask lookup tied to one AudioItem. Matching errors save the passed
 * string in radio.lastBadHtml, and results go to radio.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

final class Radio223628LookupListener implements MetadataFetchTask.LookupListener {
    final Radio223628 radio;
    final AudioItem item;

    Radio223628LookupListener(Radio223628 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupError(String url, int code) {
        // Only result codes -3 and -1 keep the HTML that could not be used. Other failure codes
        // are ignored.
        switch(code) {
        case -3:
        case -1:
        	// Keep the HTML that could not be used.
        	radio.lastBadHtml = url;
        	break;
        }
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        // Passes the item captured at construction.
        radio.showTrackInfo(item, lookupResult);
    }
}
