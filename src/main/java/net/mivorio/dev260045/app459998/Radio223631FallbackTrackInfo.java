/*
 * Used when Radio223631 has no tag data for an AudioItem. It swaps dialog 3 for dialog 2 after
 * resetting the lookup state and preparing the dialog.
 */
package net.mivorio.dev260045.app459998;

final class Radio223631FallbackTrackInfo
implements Runnable {
    final Radio223631 activity;
    final AudioItem item;

    Radio223631FallbackTrackInfo(Radio223631 radio223631, AudioItem audioItem) {
        this.activity = radio223631;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description; every looked-up
        // field is cleared.
        this.activity.removeDialog(3);
        this.activity.resetLookupState();
        // Runs before the fields are written and before showingTrackInfo is true;
        // Radio223631TrackInfoListener calls prepareTrackInfoDialog only after both.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after all fields are written, so it reads this item's title.
        this.activity.refreshTrackInfoTitle();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
