/*
 * Receives looked-up track info for one AudioItem and shows it in dialog 2 of the owning
 * Radio92517 after removing dialog 3. Title and description always come from the item itself,
 * while artist, album and year come from the lookup.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoLoadListener
    implements TrackInfoListener
{

    final Radio92517 owner;
    final AudioItem track;

    TrackInfoLoadListener(Radio92517 radio, AudioItem audioitem)
    {
        owner = radio;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoStatus();
        owner.trackInfoTitle = track.title;
        // A null result is shown as blank artist, album and year rather than aborting the dialog.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
