package net.mivorio.dev260045.app459998;

final class Radio223629$16 implements TrackInfoListener {
	final Radio223629 owner;
	final AudioItem item;

	Radio223629$16(final Radio223629 radio223629, final AudioItem audioItem) {
		owner = radio223629;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio223629.access$5300(owner);
		owner.infoTitle = item.title;
		// Every info field is overwritten, so no value from a previously shown item remains.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			// Without track info the tag fields are blanked rather than left unset.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		// The description always comes from the item, never from the track info.
		owner.infoDescription = item.description;
		Radio223629.access$5000(owner);
		owner.trackInfoShown = true;
		Radio223629.access$5500(owner);
		owner.showDialog(2);
	}
}
