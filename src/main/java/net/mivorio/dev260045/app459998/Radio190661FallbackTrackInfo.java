/*
 * When run, fills the activity's track-info fields from a single AudioItem with no lookup result,
 * refreshes the lookup state, menu and views, and opens dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio190661FallbackTrackInfo
    implements Runnable
{
    final Radio190661 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the track info from the item alone, clearing artist, album, year and shoutcast,
        // then shows dialog 2.
        outer.removeDialog(3);
        Radio190661.resetLookupState(outer);
        Radio190661.refreshMenuItems(outer);
        // Title and description are copied from the item as they are, null included.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio190661.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    /**
     * The item captured here is the one shown when run, even if the activity has moved to another
     * track by then.
     */
    Radio190661FallbackTrackInfo(Radio190661 theOuter, AudioItem audioitem)
    {
        outer = theOuter;
        item = audioitem;
    }
}
