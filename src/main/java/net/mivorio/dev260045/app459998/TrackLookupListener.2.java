/*
 * Passes lookup outcomes for one audio item to the owner: a result goes to showTrackInfo, and an
 * error stores its URL in lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class TrackLookupListener implements MetadataFetchTask.LookupListener {
    final Radio253127 owner;
    final AudioItem item;

    TrackLookupListener(Radio253127 r, AudioItem i) {
        owner = r;
        item = i;
    }

    @Override
    public final void onLookupError(String url, int code) {
        // Only codes -3 and -1 record the URL; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url; break;
        }
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        Radio253127.showTrackInfo(owner, item, result);
    }
}
