/*
 * Runnable bound to one activity and one AudioItem. It shows dialog 2 for the item without any
 * lookup result, after removing dialog 3, cancelling the lookup and updating the controls. Title
 * and description come from the item itself.
 */
package net.mivorio.dev260045.app459998;

final class Radio92591FallbackTrackInfo
    implements Runnable
{

    final Radio92591 activity;
    final AudioItem item;

    Radio92591FallbackTrackInfo(Radio92591 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.updateControls();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast have no source here, so they are set to empty strings
        // rather than left over from an earlier item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
