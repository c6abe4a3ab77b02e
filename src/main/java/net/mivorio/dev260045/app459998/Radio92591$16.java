package net.mivorio.dev260045.app459998;

final class Radio92591$16 implements TrackDetailsListener
{

    final Radio92591 activity;
    final AudioItem item;

    Radio92591$16(Radio92591 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.infoTitle = item.title;
        if (details != null)
        {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoExtra = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.updateControls();
        activity.showDialog(2);
    }
}
