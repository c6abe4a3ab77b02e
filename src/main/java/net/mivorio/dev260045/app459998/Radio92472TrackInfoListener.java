/*
 * Writes the TrackInfo for one AudioItem into Radio92472's track info fields and shows dialog 2.
 * It calls accessClearTrackInfoCache before writing the fields, and accessApplyTrackInfoFields and
 * accessPrepareTrackInfoView after them.
 */
package net.mivorio.dev260045.app459998;

final class Radio92472TrackInfoListener implements TrackInfoListener {
	final Radio92472 radio;
	final AudioItem item;

	Radio92472TrackInfoListener(Radio92472 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is replaced by dialog 2. A null trackInfo leaves the artist, album and year
      // empty.
      radio.removeDialog(3);
      Radio92472.accessClearTrackInfoCache(radio);
      radio.trackInfoTitle = item.title;
      if (trackInfo != null) {
         // Copied as they are, so null fields inside a non-null TrackInfo stay null.
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared, and the description always comes from the item
      // rather than the lookup.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio92472.accessApplyTrackInfoFields(radio);
      radio.showingTrackInfo = true;
      // Runs after showingTrackInfo is true, the reverse of the order in the fallback Runnable.
      Radio92472.accessPrepareTrackInfoView(radio);
      radio.showDialog(2);
   }
}
