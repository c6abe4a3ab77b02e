/*
 * MetadataFetchTask callback that remembers one Radio92467 and AudioItem. Matching error codes
 * store their string in radio.lastBadHtml, and a result is passed to Radio92467.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

/*package*/final class Radio92467LookupListener
    implements MetadataFetchTask.LookupListener
{
    Radio92467LookupListener(Radio92467 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupError(String url, int code)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml; every other code is ignored.
        switch(code)
        {
        // Listed first, but it runs only for codes other than -1 and -3.
        default:
            return;

        case -1: 
        case -3: 
            // A later matching error replaces the stored text.
            radio.lastBadHtml = url;
            return;
        }
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // Forwards the result together with the item captured when this listener was created.
        Radio92467.showTrackInfo(radio, item, lookupresult);
    }

    final Radio92467 radio;
    final AudioItem item;
}
