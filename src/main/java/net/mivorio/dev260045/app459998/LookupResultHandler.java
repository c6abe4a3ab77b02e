/*
 * Passes a lookup result for one audio item on to Radio92497.showTrackInfo, and on an error with
 * code -1 or -3 stores the url argument in the app's lastBadHtml field.
 */
package net.mivorio.dev260045.app459998;

import net.mivorio.dev260045.app459998.MetadataFetchTask.LookupListener;

final class LookupResultHandler implements LookupListener {
    LookupResultHandler(final Radio92497 app, final AudioItem item) {
        this.app    = app;
        this.item   = item;
    }

    private final Radio92497 app;
    private final AudioItem item;

    @Override public final void onLookupResult(final LookupResult trackInfo) {
        Radio92497.showTrackInfo(app, item, trackInfo);
    }

    /**
     * Any other code leaves lastBadHtml holding its earlier value.
     */
    @Override public final void onLookupError(final String url, final int code) {
        // Only these two error codes keep the returned html.
        if (code == -3 || code == -1)
            app.lastBadHtml = url;
    }
}
