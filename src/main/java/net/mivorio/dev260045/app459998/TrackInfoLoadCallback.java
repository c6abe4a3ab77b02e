/*
 * Receives fetched track info and copies it into the activity's track-info fields, taking the
 * title and description from the item. It refreshes the display, marks the info as showing, then
 * swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio253126 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Radio253126 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo result) {

                                        outer.removeDialog(3);
                                        outer.clearTrackInfoProgress();
                                        outer.trackInfoTitle = item.title;
                                        // A null result still opens the dialog, with artist, album
                                        // and year left blank.
                                        if(result != null)
                                        {
                                            outer.trackInfoArtist = result.artist;
                                            outer.trackInfoAlbum = result.album;
                                            outer.trackInfoYear = result.year;
                                        } else
                                        {
                                            outer.trackInfoArtist = "";
                                            outer.trackInfoAlbum = "";
                                            outer.trackInfoYear = "";
                                        }
                                        outer.trackInfoShoutcast = "";
                                        outer.trackInfoDescription = item.description;
                                        outer.refreshTrackInfoDisplay();
                                        outer.showingTrackInfo = true;
                                        // Reset here after the fields and display are updated,
                                        // unlike ShowTrackInfoRunnable, which resets first.
                                        outer.resetTrackInfoState();
                                        outer.showDialog(2);
    }
}
