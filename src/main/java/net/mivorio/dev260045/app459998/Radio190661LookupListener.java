/*
 * Receives one MetadataFetchTask lookup for a given AudioItem: error codes from the lookup's
 * thread first, then the result, which it passes with the item to Radio190661.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

final class Radio190661LookupListener
    implements MetadataFetchTask.LookupListener
{
    final Radio190661 outer;
    final AudioItem item;
    @Override
    public final void onLookupError(String url, int code)
    {
        switch (code)
        {
            default:
                break;
            // Codes -1 and -3 keep the raw result in lastBadHtml; every other code is ignored.
            case -1: 
            case -3: 
                // Stores the uri the lookup was given, not the page, and does so on the lookup's
                // thread. NETWORK_ERROR (-2) falls to default and is ignored.
                outer.lastBadHtml = url;
                return;
        }
    }
    @Override
    public final void onLookupResult(LookupResult result)
    {
        // Passes the result on together with the item captured at construction.
        Radio190661.showTrackInfo(outer, item, result);
    }
    Radio190661LookupListener(Radio190661 theOuter, AudioItem audioitem)
    {
        outer = theOuter;
        item = audioitem;
    }
}
