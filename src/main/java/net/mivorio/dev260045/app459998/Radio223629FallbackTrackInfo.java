/*
 * Shows dialog 2 for an AudioItem when no tag data is used. Before that it closes dialog 3 and
 * resets the lookup state.
 */
package net.mivorio.dev260045.app459998;

final class Radio223629FallbackTrackInfo implements Runnable {
	final Radio223629 owner;
	final AudioItem item;

	Radio223629FallbackTrackInfo(final Radio223629 radio223629, final AudioItem audioItem) {
		owner = radio223629;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info path, but with every tag field blank.
		owner.removeDialog(3);
		Radio223629.resetLookupState(owner);
		// Menu items are refreshed before showingTrackInfo is set, the reverse of the order in
		// Radio223629TrackInfoListener.
		Radio223629.refreshMenuItems(owner);
		// The title and description come from the item, and all other fields are cleared.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Runs once all six fields hold this item's values.
		Radio223629.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
