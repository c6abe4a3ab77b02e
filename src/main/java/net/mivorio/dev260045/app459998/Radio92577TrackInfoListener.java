/*
 * Callback that shows Radio92577's track info dialog for one AudioItem. It resets lookup state and
 * takes title and description from the item and artist, album and year from trackInfo. It then
 * refreshes the views, sets showingTrackInfo, refreshes the menu items and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92577TrackInfoListener implements TrackInfoListener {
	final Radio92577 radio;
	final AudioItem audioItem;

	Radio92577TrackInfoListener(Radio92577 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio92577.resetLookupState(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Always blanked here, even when trackInfo is present.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		// Runs after all fields are assigned, so the views get this track's values.
		Radio92577.refreshTrackInfoViews(this.radio);
		// Set before showDialog, so the flag is already true when the dialog is created.
		this.radio.showingTrackInfo = true;
		Radio92577.refreshMenuItems(this.radio);
		this.radio.showDialog(2);
	}
}
