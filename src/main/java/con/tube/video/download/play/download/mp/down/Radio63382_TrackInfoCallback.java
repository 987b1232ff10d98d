/*
 * Handles a finished track-info lookup for one item. It removes the download dialog and clears the
 * pending lookup fields. The owner's fields then take the item's title and description plus the
 * artist, album and year from the result, and the track-info dialog is shown.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63382_TrackInfoCallback implements TrackInfoCallback {
    final Radio63382 owner;
    final AudioItem item;

    Radio63382_TrackInfoCallback(Radio63382 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Radio63382.DOWNLOAD_DIALOG);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Radio63382.TRACK_INFO_DIALOG);
    }
}
