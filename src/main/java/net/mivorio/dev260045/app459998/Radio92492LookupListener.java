/*
 * Lookup listener bound to one Radio92492 activity and one AudioItem. A result goes to the static
 * Radio92492.showTrackInfo together with that item. An error with code -3 or -1 stores the url
 * argument in the activity's lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

/**
 * Keeps the AudioItem the lookup was started for, so a completed lookup is passed on together with
 * that item.
 */
final class Radio92492LookupListener
        implements MetadataFetchTask.LookupListener {
    final /* synthetic */ Radio92492 radio;
    final /* synthetic */ AudioItem item;

    Radio92492LookupListener(Radio92492 radio92492, AudioItem audioItem) {
        this.radio = radio92492;
        this.item = audioItem;
    }

    @Override
    public final void onLookupError(String url, int code) {
        // Only codes -3 and -1 keep the returned text
        if (code != -3 && code != -1) {
            return;
        }
        // Overwrites any earlier value, and nothing here clears it.
        this.radio.lastBadHtml = url;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Radio92492.showTrackInfo(this.radio, this.item, lookupResult);
    }
}
