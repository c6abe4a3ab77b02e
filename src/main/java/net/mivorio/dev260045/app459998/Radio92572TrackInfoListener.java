package net.mivorio.dev260045.app459998;

final class Radio92572TrackInfoListener implements TrackInfoListener {

	final Radio92572 this$0;
	final AudioItem item;

	Radio92572TrackInfoListener(Radio92572 arg1, AudioItem item) {
		super();
		this.this$0 = arg1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Title and description always come from the item; artist,
		// album and year are blank when trackInfo is null.
		this.this$0.removeDialog(3);
		Radio92572.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Radio92572.updateTrackInfoState(this.this$0);
		// Set before showDialog so the dialog is built in the track-info state.
		this.this$0.showingTrackInfo = true;
		Radio92572.refreshPlayControls(this.this$0);
		final Radio92572 radio92552 = this.this$0;
		final int id = 2;
		radio92552.showDialog(id);
	}
}
