package net.mivorio.dev260045.app459998;

final class Radio92582TrackInfoListener implements TrackInfoListener {
	final Radio92582 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		// The title and description always come from the item, never from trackInfo.
		this$0.trackInfoTitle = val$item.title;
		
		// A null trackInfo leaves empty strings, so the views never receive null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared whatever was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoDisplay();
		this$0.showDialog(2);
	}
	
	Radio92582TrackInfoListener(Radio92582 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
}
