/*
 * Fills the host's track-info fields from one audio item, clearing the progress dialog and pending
 * metadata work first, and then shows the track-info dialog.
 */
package con.tube.video.download.play.download.mp.down;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(final Radio68226 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio68226.DIALOG_ID_TRACKINFO_PROGRESS);
        radio.metadataTask = null;
        radio.pendingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        // Only the item's own title and description are set on this path, so the metadata fields
        // are set to empty strings instead of keeping values from an earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio68226.DIALOG_ID_TRACKINFO);
    }

    final Radio68226 radio;
    final AudioItem     item;
}
