package con.tube.video.download.play.download.mp.down;

final class Radio183798$16 implements TrackInfoCallback {
    final Radio183798 this$0;
    final AudioItem val$track;

    Radio183798$16(Radio183798 this$0, AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.infoLoadTask = null;
        this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // Null info blanks artist, album and year so values from an earlier track do not linger.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        // A new track's info starts scrolled to the top; the flag is set before the dialog shows.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
