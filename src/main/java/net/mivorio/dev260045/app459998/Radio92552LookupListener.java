/*
 * Listener that ties lookups to a Radio92552 activity and one AudioItem. Results are forwarded to
 * the static Radio92552.showTrackInfo with that item, and errors touch nothing but lastBadHtml.
 */
package net.mivorio.dev260045.app459998;

final class Radio92552LookupListener implements MetadataFetchTask.LookupListener
{
	final Radio92552 owner;

	final AudioItem item;

	Radio92552LookupListener( Radio92552 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLookupError( String url, int code )
	{
		switch( code )
		{
		// Only response codes -3 and -1 keep the HTML on the owner. Every other code is ignored.
		case  -3:
		case  -1:
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLookupResult( net.mivorio.dev260045.app459998.LookupResult result )
	{
		Radio92552.showTrackInfo( this.owner, this.item, result );
	}
}
