/*
 * Runnable for a Radio92512 activity that removes dialog 3, finishes the track info request and
 * refreshes the track info dialog. It then sets the trackInfo fields, applies them, marks
 * showingTrackInfo and shows dialog 2, in that order.
 */
package net.mivorio.dev260045.app459998;

/**
 * Fallback that shows the item's own title and description with empty artist, album, year and
 * comment.
 */
final class Radio92512FallbackTrackInfo implements Runnable {

	final Radio92512 outer;
	final AudioItem item;

	Radio92512FallbackTrackInfo(final Radio92512 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.refreshTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	} // run
}
