/*
 * Handles the TrackInfo for one AudioItem by filling the radio's six track info fields and then
 * replacing dialog 3 with dialog 2. Title and description come from the item, and artist, album
 * and year come from the TrackInfo when it is non-null.
 */
package net.mivorio.dev260045.app459998;

final class Radio190662TrackInfoListener implements TrackInfoListener {
    /**
     * Reference to the outer activity
     */
    final Radio190662 radio;
    final AudioItem item;


    Radio190662TrackInfoListener(final Radio190662 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Uses empty strings for artist, album and year when no track info came back. Shoutcast is
     * always cleared. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		
		Radio190662.resetLookupState(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		
		if (trackInfo != null)
		{
			// Copied as they are, so a null field inside a non-null TrackInfo is stored as null.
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
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Views are refreshed only after every field has been written.
		Radio190662.refreshTrackInfoViews(this.radio);

		this.radio.showingTrackInfo = true;
		
		// Unlike Radio190662FallbackTrackInfo, menu items are refreshed after showingTrackInfo
		// becomes true, so the refresh sees the flag set.
		Radio190662.refreshMenuItems(this.radio);
		this.radio.showDialog(2);
	}
}
