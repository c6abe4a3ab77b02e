/*
 * Runnable for a Radio92587 activity that removes dialog 3, resets lookup state and refreshes menu
 * items. It assigns the trackInfo fields, refreshes the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92587FallbackTrackInfo implements Runnable {
	final Radio92587 radio;
	final AudioItem item;

	Radio92587FallbackTrackInfo(Radio92587 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback without lookup data: only title and description come from the item, and the
		// other fields are cleared.
		radio.removeDialog(3);
		Radio92587.resetLookupState(radio);
		// Here the menu is refreshed before showingTrackInfo is set.
		Radio92587.refreshMenuItems(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs only after every field is assigned, so the views get this track's values.
		Radio92587.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
