/*
 * Runnable that fills Radio63379's track-info fields from one AudioItem, removes dialog 3 and
 * shows dialog 2, leaving artist, album, year and shoutcast blank.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63379_ShowTrackInfoRunnable implements Runnable {
  @Override
  public final void run() {
    // Fallback with no track info: only title and description are filled.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    // Clearing both references marks the fetch as finished on the owner.
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Radio63379_ShowTrackInfoRunnable(Radio63379 owner, AudioItem audioItem) {
    outer = owner;
    item = audioItem;
  }

  final Radio63379 outer;

  final AudioItem item;
}
