/*
 * Receives the tags read for one AudioItem and shows them on the activity. It removes dialog 3 and
 * cancels the running lookup. It then fills the track-info fields from the item and the tags,
 * updates the track info and controls, and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92591TrackInfoListener implements TrackInfoListener
{

    final Radio92591 activity;
    final AudioItem item;

    Radio92591TrackInfoListener(Radio92591 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result leaves title and description from the item and turns artist, album and
        // year into empty strings.
        if (details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A file tag has nothing for the shoutcast field, so it is emptied on every result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.updateControls();
        activity.showDialog(2);
    }
}
