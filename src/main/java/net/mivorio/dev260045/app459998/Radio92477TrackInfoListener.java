package net.mivorio.dev260045.app459998;

final class Radio92477TrackInfoListener implements TrackInfoListener {
	final Radio92477 radio;
	final AudioItem item;
	Radio92477TrackInfoListener(Radio92477 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio92477.clearLoadingState(radio);
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio92477.refreshTrackInfoText(radio);
		radio.showingTrackInfo = true;
		Radio92477.updateMenuState(radio);
		radio.showDialog(2);
	}
}
