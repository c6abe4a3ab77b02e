/*
 * TrackInfoHandler fills Radio92547's trackInfo fields for one AudioItem from an optional
 * TrackInfo. It then refreshes the views, sets showingTrackInfo, refreshes the menu items and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

/* package */final class TrackInfoHandler implements
		TrackInfoListener {
	final Radio92547 radio;
	final AudioItem item;

	/* package */TrackInfoHandler(Radio92547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		Radio92547.resetLookupState(radio);
		radio.trackInfoTitle = item.title;
		// With null info, artist, year and album become empty strings, so dialog 2 never shows a
		// previous track's values.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoYear = info.year;
			radio.trackInfoAlbum = info.album;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio92547.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio92547.refreshMenuItems(radio);
		radio.showDialog(2);
	}
}
