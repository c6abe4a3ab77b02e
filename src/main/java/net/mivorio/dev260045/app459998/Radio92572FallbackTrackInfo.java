package net.mivorio.dev260045.app459998;

final class Radio92572FallbackTrackInfo implements Runnable {

	final Radio92572 this$0;
	final AudioItem item;

	Radio92572FallbackTrackInfo(Radio92572 arg1, AudioItem item) {
		super();
		this.this$0 = arg1;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the lookup result path, but with no lookup data: artist, album and year
		// are always cleared.
		this.this$0.removeDialog(3);
		Radio92572.resetTrackInfo(this.this$0);
		Radio92572.refreshPlayControls(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Radio92572.updateTrackInfoState(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
