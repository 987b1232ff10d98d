package con.tube.video.download.play.download.mp.down;

final class Radio63380$16 implements TrackInfoCallback {
    final Radio63380 this$0;

    final AudioItem item;

    Radio63380$16(Radio63380 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // When no info is available, the fields are blanked so values from a previously shown
            // item don't remain.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
