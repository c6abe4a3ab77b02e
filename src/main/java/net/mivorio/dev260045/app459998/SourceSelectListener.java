/*
 * Passes metadata lookup results for one AudioItem to Radio92601.showTrackInfo; on error codes -1
 * and -3 it records the url in owner.lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app459998;

final class SourceSelectListener implements MetadataFetchTask.LookupListener {
    final Radio92601 owner;
    final AudioItem item;

    SourceSelectListener(Radio92601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupError(String url, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = url;
                break;
        }
  }

  @Override
  public final void onLookupResult(LookupResult result) {
      owner.showTrackInfo(item, result);
  }
}
