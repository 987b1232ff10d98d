/*
 * Fills the owner's track-info fields for one item from its title and description only. It blanks
 * artist, album, year and shoutcast text, resets the scroll position, clears the pending lookup
 * fields, and then swaps the download dialog for the track-info dialog.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63382_ShowTrackInfoRunnable implements Runnable {
    final Radio63382 owner;
    final AudioItem item;

    Radio63382_ShowTrackInfoRunnable(Radio63382 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio63382.DOWNLOAD_DIALOG);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio63382.TRACK_INFO_DIALOG);
    }
}
