/*
 * Runs when metadata for item arrives, possibly as null. It turns that metadata into the owner's
 * track-info state: title and description come from item, the tags from metaData, and the
 * Shoutcast field is emptied. Then the state is applied, flagged as showing and displayed.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Fills the owner's track-info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio281709 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio281709 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata metaData)
	{
		// Dialog 3 goes first, before any field changes, and dialog 2 is shown only once
		// everything is set.
		owner.removeDialog(3);
		// Fields are cleared first so nothing from a previous track survives.
		Audio281709.clearTrackInfo(owner);

		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metaData != null)
		{
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Emptied on every call, whatever metaData holds.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		// Called only after every field is assigned, so it sees the complete set.
		Audio281709.applyTrackInfo(owner);
		// The flag is set before the refresh so the view sees it.
		owner.showingTrackInfo = true;
		Audio281709.refreshTrackInfoView(owner);
		owner.showDialog(2);
	}
}
