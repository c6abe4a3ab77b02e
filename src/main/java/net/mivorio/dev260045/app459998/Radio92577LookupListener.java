/*
 * Listener pairing a Radio92577 activity with the AudioItem its lookup was started for. Results go
 * to the static Radio92577.showTrackInfo with that item, and errors only set lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class Radio92577LookupListener implements MetadataFetchTask.LookupListener {
	final Radio92577 radio;
	final AudioItem audioItem;

	Radio92577LookupListener(Radio92577 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLookupError(String url, int code)
	{
		// Only codes -3 and -1 keep the message; other error codes are ignored.
		if ((code == -3) || (code == -1))
			this.radio.lastBadHtml = url;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Radio92577.showTrackInfo(this.radio, this.audioItem, result);
	}
}
