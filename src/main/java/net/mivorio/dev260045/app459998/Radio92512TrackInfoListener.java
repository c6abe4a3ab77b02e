/*
 * Callback that shows Radio92512's track info dialog for one AudioItem. It removes dialog 3,
 * finishes the request, assigns the trackInfo fields and applies them. It then sets
 * showingTrackInfo, refreshes the track info dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

/**
 * Title and description always come from the item. Artist, album and year come from info and are
 * blanked when info is null.
 */
final class Radio92512TrackInfoListener implements TrackInfoListener {

	final Radio92512 outer;
	final AudioItem item;

	Radio92512TrackInfoListener(final Radio92512 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} // if
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} // if

		// Always blanked in this path, whatever info holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	} // onTrackInfo
}
