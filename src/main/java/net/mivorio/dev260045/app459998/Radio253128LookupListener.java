/*
 * Lookup callback for one Radio253128 item. onError keeps the html for codes -3 and -1 in
 * lastBadHtml, and onResult forwards the result.
 */
package net.mivorio.dev260045.app459998;

final class Radio253128LookupListener
  implements MetadataFetchTask.LookupListener
{
  final Radio253128 radio;
  final AudioItem item;

  Radio253128LookupListener(Radio253128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML.
    if ((code == -3) || (code == -1)) {
      // Each matching error overwrites the previous value.
      radio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    // Hands the lookup result to the activity together with the item it was requested for.
    Radio253128.showTrackInfo(radio, item, result);
  }
}
