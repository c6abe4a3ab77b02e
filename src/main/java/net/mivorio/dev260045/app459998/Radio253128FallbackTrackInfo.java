package net.mivorio.dev260045.app459998;

final class Radio253128FallbackTrackInfo
  implements Runnable
{
  final Radio253128 this$0;
  final AudioItem val$item;

  Radio253128FallbackTrackInfo(Radio253128 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Same field updates as the no-info path of the track info listener.
    this$0.removeDialog(3);
    Radio253128.access$5300(this$0);
    // Called here before trackInfoAvailable is set to true.
    Radio253128.access$5500(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackExtraInfo = "";
    this$0.trackDescription = val$item.description;
    Radio253128.access$5000(this$0);
    this$0.trackInfoAvailable = true;
    this$0.showDialog(2);
  }
}
