/*
 * Bound to one owner and one item. A loaded playlist goes to Audio281709.showTrackInfo with both
 * of them. A failed load only stores the raw response, and only for some codes; nothing is shown
 * from here.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Routes a playlist fetch result for one item back to its owner.
 */
final class TrackInfoPlaylistListener implements PlaylistFetcher.PlaylistListener
{
	final Audio281709 owner;
	final AudioItem item;

	TrackInfoPlaylistListener(Audio281709 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onPlaylistLoaded(PlaylistData result)
	{
		// The item passed on is the one given at construction, not one taken from result.
		Audio281709.showTrackInfo(owner, item, result);
	}


	@Override
	public final void onPlaylistError(String htmlData, int errorCode)
	{
		// The raw response is kept on the owner only for codes -3 and -1; other codes are dropped.
		switch (errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = htmlData;
			break;
		default:
			break;
		}
	}
}
