/*
 * Shows dialog 2 for an AudioItem without lookup data. It goes through Radio92472's static access
 * methods before and after writing the title, description and blank tag fields.
 */
package net.mivorio.dev260045.app459998;

final class Radio92472FallbackTrackInfo implements Runnable {
	final Radio92472 radio;
	final AudioItem item;

	Radio92472FallbackTrackInfo(Radio92472 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

   @Override
   public final void run() {
      // This fallback shows only the item's title and description. All other track info fields are
      // cleared before dialog 2 is shown.
      radio.removeDialog(3);
      Radio92472.accessClearTrackInfoCache(radio);
      // Runs before the fields are written and before showingTrackInfo is true;
      // Radio92472TrackInfoListener calls it only after both.
      Radio92472.accessPrepareTrackInfoView(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Applied only after all six fields are written.
      Radio92472.accessApplyTrackInfoFields(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
