/*
 * Track-info callback for Radio92601, bound to one AudioItem. On a result it removes dialog 3 and
 * clears the loading state. It copies title and description from the item and artist, album and
 * year from the tags. It then updates the text, sets showingTrackInfo and refreshes the view
 * before showing dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92601TrackInfoCallback implements TrackInfoListener {
    final Radio92601 owner;
    final AudioItem item;

    Radio92601TrackInfoCallback(Radio92601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(3);
        owner.clearTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // With a null ti the three tag fields become empty strings, so they are never null after
        // this call.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
