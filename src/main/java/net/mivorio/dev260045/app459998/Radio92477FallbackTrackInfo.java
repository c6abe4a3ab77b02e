/*
 * When no track details are available, this Runnable closes dialog 3 and resets the loading and
 * menu state. It fills the info fields from the item's title and description, leaving the others
 * blank, and then shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92477FallbackTrackInfo implements Runnable {
	final Radio92477 radio;
	final AudioItem item;
	Radio92477FallbackTrackInfo(Radio92477 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio92477.clearLoadingState(radio);
		Radio92477.updateMenuState(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio92477.refreshTrackInfoText(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
