/*
 * Finishes a track-info lookup on Radio68227 using only the audio item's own text. It closes
 * dialog 3, drops the running task and the pending item, loads the owner's track-info fields from
 * the item and opens dialog 2.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68227_ShowTrackInfoRunnable implements Runnable {

    final Radio68227      owner;
    final AudioItem    item;

    Radio68227_ShowTrackInfoRunnable(Radio68227 radio68227, AudioItem audioItem) {
        owner = radio68227;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        // Only the item's title and description are shown. The other fields are cleared so nothing
        // from an earlier track remains.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset to 0 and showingTrackInfo is set before showDialog(2), so the dialog
        // opens with the new values already in place.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
