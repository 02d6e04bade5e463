package com.fenvivo.edotarisnafullmp3;

/**
 * Routes a playlist fetch result for one item back to its owner.
 */
final class Audio281709$16	implements PlaylistFetcher.PlaylistListener
{
	final Audio281709 owner;
	final AudioItem item;

	Audio281709$16(Audio281709 arg1, AudioItem arg2)
	{
		super();
		this.owner = arg1;
		this.item = arg2;
	}


	@Override
	public final void onPlaylistLoaded(PlaylistData result)
	{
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
