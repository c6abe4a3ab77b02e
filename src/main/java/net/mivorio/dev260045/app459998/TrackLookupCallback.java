/*
 * Forwards a lookup result for the item to the activity's showTrackInfo, and records error
 * messages for two failure codes.
 */
package net.mivorio.dev260045.app459998;

final class TrackLookupCallback implements TrackLookup.Callback {

    final Radio253126 outer;
    final AudioItem item;

    TrackLookupCallback(Radio253126 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public void onFailure(String errorMsg, int code) {
                    // Only codes -3 and -1 store the message in lastLookupUrl; all other failures
                    // are ignored.
                    if(code == -3 || code == -1)
                        outer.lastLookupUrl = errorMsg;
    }

    @Override
    public void onResult(final LookupResult result) {

                    outer.showTrackInfo(item, result);
    }
}
