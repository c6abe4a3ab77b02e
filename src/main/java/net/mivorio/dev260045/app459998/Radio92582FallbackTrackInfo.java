package net.mivorio.dev260045.app459998;

final class Radio92582FallbackTrackInfo implements Runnable {
	final Radio92582 this$0;
	final AudioItem val$item;
	
	@Override
	public final void run() {
		// This is the same display path as a successful lookup, but with no lookup data: only the
		// item's title and description are filled in.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.resetTrackInfoDisplay();
		this$0.trackInfoTitle = val$item.title;
		// Empty strings, not null, keep updateTrackInfoViews fed with text.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Radio92582FallbackTrackInfo(Radio92582 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
}
