/*
 * Closes dialog 3 and opens dialog 2 for one AudioItem without using any looked-up tags. It resets
 * the radio's lookup state and refreshes menu items, then writes the item's title and description
 * and blanks the other fields.
 */
package net.mivorio.dev260045.app459998;

final class Radio190662FallbackTrackInfo implements Runnable {
    /**
     * Reference to the outer activity
     */
    final Radio190662 radio;
    final AudioItem item;


    Radio190662FallbackTrackInfo(final Radio190662 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
		this.radio.removeDialog(3);
		
		Radio190662.resetLookupState(this.radio);
		// Menu items are refreshed while showingTrackInfo still holds its previous value.
		Radio190662.refreshMenuItems(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Runs only after all six fields are written, so the refresh reads this item's values.
		Radio190662.refreshTrackInfoViews(this.radio);

		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
