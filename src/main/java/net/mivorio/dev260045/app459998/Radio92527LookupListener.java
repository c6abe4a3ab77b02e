/*
 * Listener bound to one Radio92527 activity and one AudioItem. A result goes to the static
 * Radio92527.showTrackInfo with that item, so each result arrives paired with the item its lookup
 * was started for.
 */
package net.mivorio.dev260045.app459998;

/**
 * Receives lookup results and status changes for a single item.
 */
final class Radio92527LookupListener implements MetadataFetchTask.LookupListener {
    final Radio92527 radio;
    final AudioItem item;

    Radio92527LookupListener(Radio92527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Radio92527.showTrackInfo(this.radio, this.item, lookupResult);
    }

    @Override
    public final void onLookupError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                // Only statuses -3 and -1 are recorded, as lastFailedUrl; every other status is
                // ignored.
                this.radio.lastFailedUrl = url;
                return;
        }
    }
}
