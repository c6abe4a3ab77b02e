/*
 * Runnable that shows Radio92552's track info dialog without a result. It removes dialog 3, calls
 * resetTrackInfoState and updateTrackInfoDialog, and assigns the fields. It then calls
 * refreshTrackInfoFields, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92552FallbackTrackInfo
	implements Runnable
{
	final Radio92552 owner;

	final AudioItem item;

	Radio92552FallbackTrackInfo( Radio92552 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Radio92552.resetTrackInfoState( owner );
		Radio92552.updateTrackInfoDialog( owner );
		// Fallback when no track info is available: only the item's title and description are
		// filled in.
		owner.trackInfoTitle = item.title;
		// Blanked so an earlier track's values do not remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio92552.refreshTrackInfoFields( owner );
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
