/*
 * Callback for a stream-info resolve started for one AudioItem of Radio63379; success goes to
 * outer.showTrackInfo with that item.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * Resolves one AudioItem for outer.
 */
final class Radio63379_DownloadListener implements InfoLoader.ResolveListener {
  @Override
  public final void onResolved(StreamInfo info) {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int result) {
    // Only results -1 and -3 keep the html in lastBadHtml; other results are ignored.
    switch (result) {
      case -1:
      case -3:
        outer.lastBadHtml = html; 
        break;
      default:
        break;
    } 
  }

  /**
   * Both references are stored here, before the listener can be handed to a loader.
   */
  Radio63379_DownloadListener(Radio63379 owner, AudioItem audioItem) {
    outer = owner;
    item = audioItem;
  }

  final Radio63379 outer;

  final AudioItem item;
}
