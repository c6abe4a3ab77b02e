package net.mivorio.dev260045.app459998;

final class Radio92577TrackInfoListener implements TrackInfoListener {
	final Radio92577 this$0;
	final AudioItem val$audioItem;

	Radio92577TrackInfoListener(Radio92577 radio, AudioItem audioItem)
	{
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio92577.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Radio92577.access$5000(this.this$0);
		// Set before showDialog, so the flag is already true when the dialog is created.
		this.this$0.showingTrackInfo = true;
		Radio92577.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
