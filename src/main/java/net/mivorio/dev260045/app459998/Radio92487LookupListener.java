/*
 * Keeps one Radio92487 and AudioItem for a MetadataFetchTask lookup. Error codes -3 and -1 save
 * their string in lastSourceHtml, and any result goes to Radio92487.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

/**
 * Receives the metadata lookup result for one item and passes it on to the radio.
 */
final class Radio92487LookupListener implements MetadataFetchTask.LookupListener {
    private final AudioItem item;
    private final Radio92487 radio;

    Radio92487LookupListener(Radio92487 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupError(String url, int code) {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                // A later matching error overwrites the stored string.
                radio.lastSourceHtml = url;
            // -3 and -1 fall through into this empty default, which does nothing.
            default:
        }
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        // Delegates so that the radio shows the result for the item this listener was created
        // with.
        Radio92487.showTrackInfo(this.radio, this.item, result);
    }
}
