/*
 * Receives the TrackInfo looked up for one AudioItem and copies it into the outer Radio63381's
 * track info fields. It then replaces the download dialog with the track info dialog.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63381_TrackInfoCallback implements TrackInfoCallback {

	final /*synthetic*/ Radio63381 outer;
	final AudioItem item;

	Radio63381_TrackInfoCallback(final Radio63381 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Title and description always come from the item. A null info blanks artist, album and
		// year so values from an earlier track do not remain.
		outer.removeDialog(Radio63381.DOWNLOAD_DIALOG);
		// Clearing the task and the pending item marks the lookup as finished before the new
		// dialog is opened.
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A track has no stream status, so the shoutcast row is always blank here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Fields are filled before showDialog(2) so the dialog shows them.
		outer.showingTrackInfo = true;
		outer.showDialog(Radio63381.TRACK_INFO_DIALOG);
	}
}
