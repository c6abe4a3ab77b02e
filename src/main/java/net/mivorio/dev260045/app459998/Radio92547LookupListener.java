/*
 * LookupCallback keeps a Radio92547 activity and the AudioItem a lookup was started for. Errors
 * can only write the url argument into lastFetchedHtml, and results go to the static
 * Radio92547.showTrackInfo.
 */
package net.mivorio.dev260045.app459998;

/* package */final class LookupCallback implements
		MetadataFetchTask.LookupListener {
	final Radio92547 radio;
	final AudioItem item;

	/* package */LookupCallback(Radio92547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLookupError(String url, int code) {
		// only the codes -3 and -1 keep the message; others are ignored
		switch (code) {
		case -3:
			radio.lastFetchedHtml = url;
			break;
		case -1:
			radio.lastFetchedHtml = url;
			break;
		}
	}

	@Override
	public final void onLookupResult(LookupResult res) {
		// The result is passed on together with the item this lookup was started for.
		Radio92547.showTrackInfo(radio, item, res);
	}
}
