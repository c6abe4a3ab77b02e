/*
 * Adapts MetadataFetchTask's lookup callbacks to the activity. A result goes to onTrackInfoResult
 * together with the item this listener was built for. A failing URL is stored in lastBadHtml for
 * two of the error codes.
 */
package net.mivorio.dev260045.app459998;

/**
 * Listener bound to one AudioItem, so the result is passed back together with the item it was
 * requested for.
 */
final class Radio92591LookupListener implements MetadataFetchTask.LookupListener
{

    final Radio92591 activity;
    final AudioItem item;

    Radio92591LookupListener(Radio92591 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupError(String url, int code)
    {
        // Only these error codes are remembered
        if (code == -3 || code == -1)
        {
            // Only the latest such url is kept: each matching error overwrites the previous one,
            // and other codes leave the field unchanged.
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onLookupResult(LookupResult info)
    {
        activity.onTrackInfoResult(item, info);
    }
}
