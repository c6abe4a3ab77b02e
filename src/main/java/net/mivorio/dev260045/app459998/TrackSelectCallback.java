/*
 * Receives metadata lookup callbacks for one AudioItem. A result goes, with the owner and the
 * item, to Radio92502.deliverTrackInfo, and an error only records the failed URL.
 */
package net.mivorio.dev260045.app459998;

final class TrackSelectCallback implements MetadataFetchTask.LookupListener {
    final Radio92502 owner;
    final AudioItem item;

    TrackSelectCallback(Radio92502 o, AudioItem ai) {
        super();
        owner = o;
        item = ai;
    }

    @Override
    public final void onLookupError(String url, int code) {
        //Remember the URL whose lookup failed
        switch (code) {
            // Only codes -3 and -1 set lastBadUrl; any other code leaves it unchanged.
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        Radio92502.deliverTrackInfo(owner, item, result);
    }
}
