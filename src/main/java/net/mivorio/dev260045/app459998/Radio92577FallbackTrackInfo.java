package net.mivorio.dev260045.app459998;

final class Radio92577FallbackTrackInfo implements Runnable {
	final Radio92577 this$0;
	final AudioItem val$audioItem;

	Radio92577FallbackTrackInfo(Radio92577 radio, AudioItem audioItem)
	{
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Same outcome as the track-info callback with no result: title and description come from
		// the audio item, all other fields stay blank.
		this.this$0.removeDialog(3);
		Radio92577.access$5300(this.this$0);
		Radio92577.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Radio92577.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
