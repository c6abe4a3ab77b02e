/*
 * Passes lookup callbacks for one AudioItem to its Radio223632 owner; each result goes to
 * lookupFinished together with that item.
 */
package net.mivorio.dev260045.app459998;

final class TrackLookupListener implements LookupListener {

    final Radio223632 owner;
    final AudioItem   item;

    TrackLookupListener(Radio223632 _owner, AudioItem _item) {
        owner = _owner;
        item =  _item;
    }

    @Override
    public final void onMessage(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastHtml; other codes leave it unchanged.
        if(code == -3 || code == -1) {
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        owner.lookupFinished(item, result);
    }

}
