package net.mivorio.dev260045.app459998;

/* package */final class ShowInfoRunnable implements Runnable {
	final Radio92547 radio;
	final AudioItem item;

	/* package */ShowInfoRunnable(Radio92547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio92547.access$5300(radio);
		Radio92547.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio92547.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
