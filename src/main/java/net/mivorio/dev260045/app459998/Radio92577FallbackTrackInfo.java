/*
 * Runnable for a Radio92577 activity that removes dialog 3, resets lookup state and refreshes menu
 * items. It fills the trackInfo fields from the audio item, refreshes the views and shows dialog 2
 * with showingTrackInfo set.
 */
package net.mivorio.dev260045.app459998;

final class Radio92577FallbackTrackInfo implements Runnable {
	final Radio92577 radio;
	final AudioItem audioItem;

	Radio92577FallbackTrackInfo(Radio92577 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Same outcome as the track-info callback with no result: title and description come from
		// the audio item, all other fields stay blank.
		this.radio.removeDialog(3);
		Radio92577.resetLookupState(this.radio);
		Radio92577.refreshMenuItems(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		// Blanked so values from an earlier track do not appear in dialog 2.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio92577.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
