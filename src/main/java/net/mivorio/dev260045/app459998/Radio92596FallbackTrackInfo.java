/*
 * Runnable that shows track info for one AudioItem from the item alone, working through
 * Radio92596's static helpers. It removes dialog 3, stops the refresh spinner and calls
 * dismissTrackInfoDialog before any field changes. It then rewrites the six track-info fields,
 * calls refreshTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92596FallbackTrackInfo implements Runnable {

   final net.mivorio.dev260045.app459998.Radio92596 radio;
   final net.mivorio.dev260045.app459998.AudioItem item;

   Radio92596FallbackTrackInfo(net.mivorio.dev260045.app459998.Radio92596 radio, net.mivorio.dev260045.app459998.AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Fallback that shows only the item's own title and description. Artist, album, year and the
    * shoutcast field are cleared so old values are not shown.
    */
   public final void run() {
      this.radio.removeDialog(3);
      net.mivorio.dev260045.app459998.Radio92596.stopRefreshSpinner(this.radio);
      net.mivorio.dev260045.app459998.Radio92596.dismissTrackInfoDialog(this.radio);
      net.mivorio.dev260045.app459998.Radio92596 target = this.radio;
      target.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Runs only after all six fields hold this item's values, the same order
      // Radio92596TrackInfoListener keeps.
      net.mivorio.dev260045.app459998.Radio92596.refreshTrackInfo(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      return;
   }
}
