/*
 * Turns the TrackInfo for one AudioItem into Radio223629's track info fields and swaps dialog 3
 * for dialog 2. It resets the lookup state first, then refreshes the views and menu items.
 */
package net.mivorio.dev260045.app459998;

final class Radio223629TrackInfoListener implements TrackInfoListener {
	final Radio223629 owner;
	final AudioItem item;

	Radio223629TrackInfoListener(final Radio223629 radio223629, final AudioItem audioItem) {
		owner = radio223629;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio223629.resetLookupState(owner);
		owner.trackTitle = item.title;
		// Every info field is overwritten, so no value from a previously shown item remains.
		if (trackInfo != null) {
			// Copied as they are, so null fields inside a non-null TrackInfo stay null.
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			// Without track info the tag fields are blanked rather than left unset.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Cleared on every call, whether or not trackInfo is present.
		owner.trackShoutcast = "";
		// The description always comes from the item, never from the track info.
		owner.trackDescription = item.description;
		Radio223629.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is true, so the menu refresh sees the info as showing.
		Radio223629.refreshMenuItems(owner);
		owner.showDialog(2);
	}
}
