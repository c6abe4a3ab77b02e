/*
 * Runnable that opens track info dialog 2 using only the item's title and description. It removes
 * dialog 3, resets lookup and menu state on Radio92492, blanks the other fields, refreshes the
 * views and sets showingTrackInfo before showing the dialog.
 */
package net.mivorio.dev260045.app459998;

final class Radio92492FallbackTrackInfo
        implements Runnable {
    final /* synthetic */ Radio92492 radio;
    final /* synthetic */ AudioItem item;

    Radio92492FallbackTrackInfo(Radio92492 radio92492, AudioItem audioItem) {
        this.radio = radio92492;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio92492.resetLookupState(this.radio);
        Radio92492.refreshMenuItems(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track never show.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio92492.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
