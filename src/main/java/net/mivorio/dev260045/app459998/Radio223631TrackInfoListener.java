/*
 * Applies a lookup's TrackInfo to Radio223631 for one AudioItem. After dialog 3 is removed and the
 * lookup state reset, the six track info fields are written, the title view is refreshed, the
 * dialog is prepared and dialog 2 is shown.
 */
package net.mivorio.dev260045.app459998;

final class Radio223631TrackInfoListener
implements TrackInfoListener {
    final Radio223631 activity;
    final AudioItem item;

    Radio223631TrackInfoListener(Radio223631 radio223631, AudioItem audioItem) {
        this.activity = radio223631;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The lookup dialog is removed before the track info dialog is prepared and shown.
        this.activity.removeDialog(3);
        this.activity.resetLookupState();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            // Copied as they are, so null fields inside a non-null TrackInfo stay null here.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on both branches, so no lookup value ever reaches it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoTitle();
        // Set before showDialog so the dialog opens in track info mode.
        this.activity.showingTrackInfo = true;
        // Runs after the fields and the flag are set, unlike the fallback Runnable, which prepares
        // the dialog before writing them.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
