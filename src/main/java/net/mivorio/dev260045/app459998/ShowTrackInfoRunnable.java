/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and shoutcast blank. It then dismisses dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio253126 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio253126 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public void run() {

                        outer.removeDialog(3);
                        outer.clearTrackInfoProgress();
                        // Resets the state before the new fields are set; TrackInfoLoadCallback
                        // resets it only after refreshing the display.
                        outer.resetTrackInfoState();
                        outer.trackInfoTitle = item.title;
                        outer.trackInfoArtist = "";
                        outer.trackInfoAlbum = "";
                        outer.trackInfoYear = "";
                        outer.trackInfoShoutcast = "";
                        outer.trackInfoDescription = item.description;
                        outer.refreshTrackInfoDisplay();
                        outer.showingTrackInfo = true;
                        outer.showDialog(2);

    }


}
