package net.mivorio.dev260045.app459998;

final class Radio253128LookupListener
  implements MetadataFetchTask.LookupListener
{
  final Radio253128 this$0;
  final AudioItem val$item;

  Radio253128LookupListener(Radio253128 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    // Hands the lookup result to the activity together with the item it was requested for.
    Radio253128.access$3100(this$0, val$item, result);
  }
}
