/*
 * Receives the outcome of resolving stream info for one AudioItem of Radio63380. Success is
 * forwarded to showTrackInfo; a failure never reaches the user from here.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63380_DownloadListener implements InfoLoader.ResolveListener {
    final Radio63380 owner;
    final AudioItem item;
    
    Radio63380_DownloadListener(Radio63380 radio, AudioItem audioitem) {
        // The listener keeps the item it was created for, so a late result is shown for that item
        // and no other.
        owner = radio;
        item = audioitem;
    }
    
    @Override
    public final void onResolved(StreamInfo streaminfo) {
        // Hands the resolved stream back to the activity together with the item it was requested
        // for.
        owner.showTrackInfo(item, streaminfo);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; all other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
