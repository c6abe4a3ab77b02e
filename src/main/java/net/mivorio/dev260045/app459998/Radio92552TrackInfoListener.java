/*
 * Callback that turns an optional TrackInfo for one AudioItem into Radio92552's track info dialog.
 * It resets track info state, copies title and description from the item and takes artist, album
 * and year from trackInfo. It then refreshes the fields, sets showingTrackInfo, updates the dialog
 * state and shows dialog 2.
 */
package net.mivorio.dev260045.app459998;

final class Radio92552TrackInfoListener
	implements TrackInfoListener
{
	final Radio92552 owner;

	final AudioItem item;

	Radio92552TrackInfoListener( Radio92552 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year blank, not stale.
		owner.removeDialog( 3 );
		Radio92552.resetTrackInfoState( owner );
		owner.trackInfoTitle = item.title;
		if( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, even when trackInfo is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is assigned, so the dialog shows this track's values.
		Radio92552.refreshTrackInfoFields( owner );
		owner.showingTrackInfo = true;
		Radio92552.updateTrackInfoDialog( owner );
		owner.showDialog( 2 );
	}
}
