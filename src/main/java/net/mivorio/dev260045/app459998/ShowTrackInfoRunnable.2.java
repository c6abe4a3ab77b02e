/*
 * Shows track info for an audio item using only its title and description: it removes one dialog,
 * resets the owner's lookup state and menu, blanks the artist, album, year and Shoutcast fields,
 * refreshes the views and then shows another dialog.
 */
package net.mivorio.dev260045.app459998;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio253127 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio253127 r, AudioItem i) {
        owner = r;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio253127.resetLookupState(owner);
        Radio253127.refreshMenuItems(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio253127.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
