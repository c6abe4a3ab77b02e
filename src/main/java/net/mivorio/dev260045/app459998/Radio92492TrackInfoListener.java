/*
 * Track info callback for Radio92492 that removes dialog 3 and resets lookup state. It fills the
 * activity's trackInfo fields from the item and the optional TrackInfo, refreshes the views, sets
 * showingTrackInfo, refreshes the menu items and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92492TrackInfoListener
        implements TrackInfoListener {
    final /* synthetic */ Radio92492 radio;
    final /* synthetic */ AudioItem item;

    Radio92492TrackInfoListener(Radio92492 radio92492, AudioItem audioItem) {
        this.radio = radio92492;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio92492.resetLookupState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings
        // rather than left over from an earlier track.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio92492.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio92492.refreshMenuItems(this.radio);
        this.radio.showDialog(2);
    }
}
