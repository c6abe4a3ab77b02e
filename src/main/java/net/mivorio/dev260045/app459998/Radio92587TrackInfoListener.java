/*
 * Callback that shows Radio92587's track info dialog for one AudioItem. It resets lookup state and
 * copies title and description from the item. Artist, album and year come from trackinfo, or are
 * blanked when it is null. It then refreshes the views, sets showingTrackInfo, refreshes the menu
 * items and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92587TrackInfoListener implements TrackInfoListener {
	final Radio92587 radio;
	final AudioItem item;

	Radio92587TrackInfoListener(Radio92587 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio92587.resetLookupState(radio);
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Blanked on every call.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio92587.refreshTrackInfoViews(radio);
		// Set before refreshMenuItems so the menu reflects the shown info.
		radio.showingTrackInfo = true;
		Radio92587.refreshMenuItems(radio);
		radio.showDialog(2);
	}
}
