/*
 * Forwards MetadataFetchTask lookups for one AudioItem to Radio92596. A result goes, with the
 * item, to the static showTrackInfo. An error stores its url in lastBadHtml when the code is one
 * of two values.
 */
package net.mivorio.dev260045.app459998;

final class Radio92596LookupListener implements net.mivorio.dev260045.app459998.MetadataFetchTask.LookupListener {

   final net.mivorio.dev260045.app459998.Radio92596 radio;
   final net.mivorio.dev260045.app459998.AudioItem item;

   Radio92596LookupListener(net.mivorio.dev260045.app459998.Radio92596 radio, net.mivorio.dev260045.app459998.AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Passes the lookup result for this item on to the activity.
    */
   public final void onLookupResult(net.mivorio.dev260045.app459998.LookupResult result) {
      net.mivorio.dev260045.app459998.Radio92596.showTrackInfo(this.radio, this.item, result);
   }

   /**
    * Errors with any other code are dropped without a trace.
    */
   public final void onLookupError(String url, int code) {
      // Keep the response only for error codes -3 and -1
      if (code == -3 || code == -1) {
         // Only the url argument is stored, overwriting any earlier one; the code itself is not
         // kept.
         this.radio.lastBadHtml = url;
      }
   }
}
