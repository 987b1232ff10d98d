/*
 * Posted work that replaces the outer Radio63381's download dialog with its track info dialog,
 * filling the track info fields from one AudioItem alone.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63381_ShowTrackInfoRunnable implements Runnable {

	final /*synthetic*/ Radio63381 outer;
	final AudioItem item;

	Radio63381_ShowTrackInfoRunnable(final Radio63381 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. The other fields are cleared so values from
		// an earlier track do not show in dialog 2.
		outer.removeDialog(Radio63381.DOWNLOAD_DIALOG);
		// The task and pending item are cleared before the new dialog opens, so nothing is left
		// marked as in progress.
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Radio63381.TRACK_INFO_DIALOG);
	}	
}
