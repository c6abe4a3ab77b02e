/*
 * Handles a TrackInfo answer for one AudioItem. It clears the lookup state, fills the activity's
 * track-info fields from the item and the answer, refreshes the views and the menu, and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio190661TrackInfoListener
    implements TrackInfoListener
{
    final Radio190661 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Radio190661.resetLookupState(outer);
        // Title and description always come from the item, never from the TrackInfo.
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared to empty strings so values from
        // an earlier track are not shown.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not track info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio190661.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio190661.refreshMenuItems(outer);
        outer.showDialog(2);
    }

    /**
     * The item is fixed at construction, so the answer is always shown against the track it was
     * asked for.
     */
    Radio190661TrackInfoListener(Radio190661 theOuter, AudioItem audioitem)
    {
        outer = theOuter;
        item = audioitem;
    }
}
