package net.mivorio.dev260045.app459998;

/**
 * Listener bound to one AudioItem, so the result is passed back together with the item it was
 * requested for.
 */
final class Radio92591$15 implements TrackInfoLookup.Listener
{

    final Radio92591 activity;
    final AudioItem item;

    Radio92591$15(Radio92591 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these error codes are remembered
        if (code == -3 || code == -1)
        {
            activity.trackInfoError = message;
        }
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        activity.onTrackInfoResult(item, info);
    }
}
