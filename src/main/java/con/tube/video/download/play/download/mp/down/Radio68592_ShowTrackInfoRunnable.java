/*
 * Ends a track-info lookup on Radio68592 with only the item's title and description. It closes the
 * getting-info dialog, forgets infoTask and gettingTrackInfo, fills outer's track-info fields and
 * opens the track-info dialog.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68592_ShowTrackInfoRunnable implements Runnable {
    final Radio68592 outer;

    final AudioItem item;

    Radio68592_ShowTrackInfoRunnable(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Radio68592.DIALOG_GETTING_INFO);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked rather than left alone, so a previous
        // track's values never show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(Radio68592.DIALOG_TRACK_INFO);
    }
}
