/*
 * Fills Radio253128's track fields from the TrackInfo for one AudioItem and replaces dialog 3 with
 * dialog 2. Title and description always come from the item, and trackExtraInfo is always cleared.
 */
package net.mivorio.dev260045.app459998;

final class Radio253128TrackInfoListener
  implements TrackInfoListener
{
  final Radio253128 radio;
  final AudioItem item;

  Radio253128TrackInfoListener(Radio253128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    radio.removeDialog(3);
    Radio253128.resetLookupState(radio);
    radio.trackTitle = item.title;
    if (trackInfo != null)
    {
      // Copied as they are, so null fields inside a non-null TrackInfo stay null.
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else
    {
      // Without track info, artist, album and year are empty strings rather than null.
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // Cleared on both branches, whatever the TrackInfo holds.
    radio.trackExtraInfo = "";
    radio.trackDescription = item.description;
    // Refreshed only after all six fields are written.
    Radio253128.refreshTrackInfoViews(radio);
    // Set before refreshMenuItems is called, unlike the no-info Runnable, which calls it before setting
    // this flag.
    radio.trackInfoAvailable = true;
    Radio253128.refreshMenuItems(radio);
    radio.showDialog(2);
  }
}
