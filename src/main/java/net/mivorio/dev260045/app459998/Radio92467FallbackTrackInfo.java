/*
 * Moves Radio92467 from dialog 3 to dialog 2 for one AudioItem without lookup data. It resets the
 * lookup state and refreshes menu items before writing the fields.
 */
package net.mivorio.dev260045.app459998;

/*package*/final class Radio92467FallbackTrackInfo
    implements Runnable
{

    Radio92467FallbackTrackInfo(Radio92467 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio92467 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This is the fallback when no track info is available: the title and description come
        // from the item, and the other fields are emptied.
        radio.removeDialog(3);
        Radio92467.resetLookupState(radio);
        // Runs before showingTrackInfo is set to true, the reverse of the order in
        // Radio92467TrackInfoListener.
        Radio92467.refreshMenuItems(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Refreshes the views only once all six fields are written.
        Radio92467.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
