/*
 * run resets the owner's track-info fields and refreshes its view. It then fills the title and
 * description from the item, leaves the tag fields blank and shows the dialog.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Shows track info built only from the item's title and description.
 */
final class PlainTrackInfoTask implements Runnable
{
	final Audio281709 owner;
	final AudioItem item;

	PlainTrackInfoTask(Audio281709 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio281709.clearTrackInfo(owner);
		// The refresh happens while the fields are still cleared; the dialog shows the values set
		// below.
		Audio281709.refreshTrackInfoView(owner);

		owner.trackInfoTitle = item.title;
		// Artist, album, year and SHOUTcast fields are set to empty strings, not null, since the
		// item carries none of them.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		Audio281709.applyTrackInfo(owner);
		// The flag is set before showDialog, so it is already true while the dialog is being
		// shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
