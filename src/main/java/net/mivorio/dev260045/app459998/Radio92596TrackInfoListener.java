/*
 * Receives the file tags for one AudioItem and shows them in Radio92596's dialog 2. Title and
 * description always come from the item, while artist, album and year come from the tags. Unlike
 * Radio92596FallbackTrackInfo, it calls dismissTrackInfoDialog only after refreshTrackInfo and
 * setting showingTrackInfo, right before showDialog(2).
 */
package net.mivorio.dev260045.app459998;

final class Radio92596TrackInfoListener implements net.mivorio.dev260045.app459998.TrackInfoListener {

   final net.mivorio.dev260045.app459998.Radio92596 radio;
   final net.mivorio.dev260045.app459998.AudioItem item;

   Radio92596TrackInfoListener(net.mivorio.dev260045.app459998.Radio92596 radio, net.mivorio.dev260045.app459998.AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Dialog 3 is removed and the spinner stopped before dialog 2 is shown with the new values.
    */
   public final void onTrackInfo(net.mivorio.dev260045.app459998.TrackInfo info) {
      this.radio.removeDialog(3);
      net.mivorio.dev260045.app459998.Radio92596.stopRefreshSpinner(this.radio);
      net.mivorio.dev260045.app459998.Radio92596 target = this.radio;
      target.trackInfoTitle = this.item.title;
      // A null info means the file could not be opened or had no tag. Artist, album and year then
      // become empty strings, never null, while title and description still come from the item.
      if (info != null) {
         net.mivorio.dev260045.app459998.Radio92596 infoTarget = this.radio;
         infoTarget.trackInfoArtist = info.artist;
         infoTarget.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      // Cleared on every result, so a previous value never carries over.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The fields are all set before this refresh so the shown dialog uses this item's data.
      net.mivorio.dev260045.app459998.Radio92596.refreshTrackInfo(this.radio);
      this.radio.showingTrackInfo = true;
      // Called last, just before showDialog(2), whereas the fallback runnable calls it before any
      // field is rewritten.
      net.mivorio.dev260045.app459998.Radio92596.dismissTrackInfoDialog(this.radio);
      this.radio.showDialog(2);
      return;
   }
}
