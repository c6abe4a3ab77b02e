/*
 * Holds the Radio223631 and AudioItem for one lookup. An error with code -1 or -3 saves its string
 * in activity.lastBadHtml, and a result is forwarded to activity.loadTrackInfo.
 */
package net.mivorio.dev260045.app459998;

/**
 * Listener for the track info lookup.
 */
final class Radio223631LookupListener
implements MetadataFetchTask.LookupListener {
    final Radio223631 activity;
    final AudioItem item;

    Radio223631LookupListener(Radio223631 radio223631, AudioItem audioItem) {
        this.activity = radio223631;
        this.item = audioItem;
    }

    @Override
    public final void onLookupError(String url, int code) {
        // Only codes -1 and -3 record the URL; all other codes are ignored.
        switch (code) {
            case -1: 
            case -3: {
                // The value arrives as url but is kept in lastBadHtml. A later matching error
                // overwrites it, and with no break the block simply ends the switch.
                this.activity.lastBadHtml = url;
            }
        }
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        // The result is passed on together with the item this lookup was started for.
        this.activity.loadTrackInfo(this.item, lookupResult);
    }
}
