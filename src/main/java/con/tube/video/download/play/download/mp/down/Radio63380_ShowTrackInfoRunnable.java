/*
 * Runnable that fills Radio63380's track-info fields from one AudioItem alone and swaps dialog 3
 * for dialog 2. It calls the owner's dialog methods directly, so it is meant to be posted to the
 * owner's main thread.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63380_ShowTrackInfoRunnable implements Runnable {
    final Radio63380 owner;

    final AudioItem item;

    Radio63380_ShowTrackInfoRunnable(Radio63380 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows only the item's own title and description. Every other field is blanked
        // before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        // Clearing infoTask and gettingTrackInfo marks the fetch as finished.
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
