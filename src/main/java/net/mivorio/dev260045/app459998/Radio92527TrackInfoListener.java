/*
 * Callback that builds Radio92527's track info dialog for one AudioItem. It removes dialog 3,
 * calls resetTrackInfo, fills the trackInfo fields, refreshes the view, sets showingTrackInfo,
 * calls updateRefreshItem and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92527TrackInfoListener implements TrackInfoListener {
    final Radio92527 radio;
    final AudioItem item;

    Radio92527TrackInfoListener(Radio92527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio92527.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null info still opens dialog 2, with artist, album and year as empty strings instead
        // of an earlier track's values.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio92527.refreshTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        Radio92527.updateRefreshItem(this.radio);
        this.radio.showDialog(2);
    }
}
