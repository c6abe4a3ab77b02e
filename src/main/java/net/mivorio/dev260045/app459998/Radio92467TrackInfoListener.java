/*
 * Receives the TrackInfo for one AudioItem and shows it in Radio92467's dialog 2. After dialog 3
 * is removed and the lookup state reset, the six fields are written, the views refreshed, the flag
 * set and the menu items refreshed.
 */
package net.mivorio.dev260045.app459998;

/*package*/final class Radio92467TrackInfoListener
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The same sequence runs in Radio92467FallbackTrackInfo, but this path fills artist, album and year from
        // the lookup result.
        radio.removeDialog(3);
        Radio92467.resetLookupState(radio);
        radio.trackInfoTitle = item.title;
        // With no result, the fields are set to empty strings rather than keeping the values from
        // a previous track.
        if(trackinfo != null)
        {
            // Copied as they are, so a null field inside a non-null TrackInfo stays null.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio92467.refreshTrackInfoViews(radio);
        // This flag is set before showDialog(2) so the dialog is built with it already true.
        radio.showingTrackInfo = true;
        // Runs after the flag is true, unlike Radio92467FallbackTrackInfo, which refreshes menu
        // items before setting it.
        Radio92467.refreshMenuItems(radio);
        radio.showDialog(2);
    }

    Radio92467TrackInfoListener(Radio92467 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio92467 radio;
    final AudioItem item;
}
