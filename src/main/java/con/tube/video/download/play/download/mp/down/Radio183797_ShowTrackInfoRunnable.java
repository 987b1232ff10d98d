/*
 * Runnable that fills Radio183797's track-info fields from one AudioItem alone and swaps the
 * getting-info dialog for the track-info dialog. It calls the owner's dialog methods directly, so
 * it is meant to be posted to the owner's main thread.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * Shows the track dialog with only the title and description, leaving every other field blank.
 */
final class Radio183797_ShowTrackInfoRunnable implements Runnable {
    final Radio183797 owner;
    final AudioItem track;

    Radio183797_ShowTrackInfoRunnable(Radio183797 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio183797.DIALOG_GETTING_TRACK_INFO);
        // Both references are cleared, so the owner no longer holds a finished fetch.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio183797.DIALOG_TRACK_INFO);
    }
}
