/*
 * Receives the result of a track-info fetch for one AudioItem, copies it into Radio63379's
 * track-info fields and then shows dialog 2 in place of dialog 3.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63379_TrackInfoCallback implements TrackInfoCallback {
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3, fills the track fields, then opens dialog 2.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    // The owner's task and pending item are cleared before any field is written.
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // Without track info, artist, album and year become empty. Title and description always come
    // from item.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } 
    // The shoutcast field is blanked on this path whatever trackInfo holds.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog finds the data ready.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Radio63379_TrackInfoCallback(Radio63379 owner, AudioItem audioItem) {
    outer = owner;
    item = audioItem;
  }

  final Radio63379 outer;

  final AudioItem item;
}
