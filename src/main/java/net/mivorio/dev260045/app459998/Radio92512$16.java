package net.mivorio.dev260045.app459998;

/**
 * Title and description always come from the item. Artist, album and art come from info and are
 * blanked when info is null.
 */
final class Radio92512$16 implements TrackInfoListener {

	final Radio92512 outer;
	final AudioItem item;

	Radio92512$16(final Radio92512 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onLoadInfoCompleted(final TrackInfo info) {

		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackAlbumArtUrl = info.albumArtUrl;
		} // if
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackAlbumArtUrl = "";
		} // if

		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	} // onLoadInfoCompleted
}
