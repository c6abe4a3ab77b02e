/*
 * Relays the outcome of a metadata lookup for one track to the owning Radio92517. A result is
 * shown for that track, and error codes -1 and -3 record the failing URL in lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class MetadataLookupListener implements MetadataFetchTask.LookupListener
{
    final Radio92517 owner;
    final AudioItem track;
    
    MetadataLookupListener(Radio92517 radio, AudioItem audioitem)
    {
        owner = radio;
        track = audioitem;
    }

    @Override
    public final void onLookupError(String url, int code)
    {
        switch(code)
        {
        // Code -2 and any unlisted code are ignored.
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            owner.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        owner.showTrackInfo(track, lookupresult);
    }
}
