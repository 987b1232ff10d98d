/*
 * Shows the tags read for one audio item on Radio68592. The getting-info dialog is closed and
 * infoTask and gettingTrackInfo are cleared. The item's title and description, plus the tags or
 * empty strings when the result is null, go into outer's fields before the track-info dialog
 * opens.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68592_TrackInfoCallback implements TrackInfoCallback {
    final Radio68592 outer;

    final AudioItem item;

    Radio68592_TrackInfoCallback(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(Radio68592.DIALOG_GETTING_INFO);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            // Single tags may still be null here, since TrackInfo.read returns an object when any
            // one of the three is present.
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // All track info fields and trackInfoShowing are set before showDialog(2).
        outer.trackInfoShowing = true;
        outer.showDialog(Radio68592.DIALOG_TRACK_INFO);
    }
}
