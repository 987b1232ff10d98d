/*
 * Receives the track info lookup for one audio item, clears the progress dialog and pending lookup
 * state on the host, and stores title, artist, album, year and description for the track-info
 * dialog before showing it.
 */
package con.tube.video.download.play.download.mp.down;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(final Radio68226 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(Radio68226.DIALOG_ID_TRACKINFO_PROGRESS);
        radio.metadataTask = null;
        radio.pendingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; the artist, album and year are then shown as empty
        // strings, while the title and description come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset is reset so the new track's dialog opens at the top rather than where
        // the previous one was left.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio68226.DIALOG_ID_TRACKINFO);
    }

    final Radio68226 radio;
    final AudioItem     item;
}
