package net.mivorio.dev260045.app459998;

final class Radio253128TrackInfoListener
  implements TrackInfoListener
{
  final Radio253128 this$0;
  final AudioItem val$item;

  Radio253128TrackInfoListener(Radio253128 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio253128.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      // Without track info, artist, album and year are empty strings rather than null.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackExtraInfo = "";
    this$0.trackDescription = val$item.description;
    Radio253128.access$5000(this$0);
    // Set before access$5500 is called, unlike the no-info Runnable, which calls it before setting
    // this flag.
    this$0.trackInfoAvailable = true;
    Radio253128.access$5500(this$0);
    this$0.showDialog(2);
  }
}
