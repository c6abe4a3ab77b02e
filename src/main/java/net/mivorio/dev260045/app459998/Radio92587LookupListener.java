/*
 * Listener pairing a Radio92587 activity with the AudioItem a lookup was started for. Results go
 * to the static Radio92587.showTrackInfo with that item, and errors touch only lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class Radio92587LookupListener implements MetadataFetchTask.LookupListener {
	final Radio92587 radio;
	final AudioItem item;

	Radio92587LookupListener(Radio92587 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onLookupError(String url, int code)
	{
		// Only codes -3 and -1 store the path text in lastBadHtml; other codes leave it unchanged.
		if(code == -3 || code == -1)
			radio.lastBadHtml = url;
	}

	@Override
	public final void onLookupResult(LookupResult lookupresult)
	{
		Radio92587.showTrackInfo(radio, item, lookupresult);
	}
}
