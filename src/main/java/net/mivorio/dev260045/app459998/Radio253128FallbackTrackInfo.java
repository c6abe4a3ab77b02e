/*
 * Shows dialog 2 for an AudioItem with only its title and description. Before that it closes
 * dialog 3 and resets Radio253128's lookup state.
 */
package net.mivorio.dev260045.app459998;

final class Radio253128FallbackTrackInfo
  implements Runnable
{
  final Radio253128 radio;
  final AudioItem item;

  Radio253128FallbackTrackInfo(Radio253128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same field updates as the no-info path of the track info listener.
    radio.removeDialog(3);
    Radio253128.resetLookupState(radio);
    // Called here before trackInfoAvailable is set to true.
    Radio253128.refreshMenuItems(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    // trackExtraInfo is cleared together with the tag fields.
    radio.trackExtraInfo = "";
    radio.trackDescription = item.description;
    // Runs after all six fields are set, so the views take this item's values.
    Radio253128.refreshTrackInfoViews(radio);
    radio.trackInfoAvailable = true;
    radio.showDialog(2);
  }
}
