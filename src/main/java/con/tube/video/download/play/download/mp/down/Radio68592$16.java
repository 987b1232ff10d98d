package con.tube.video.download.play.download.mp.down;

final class Radio68592$16 implements TrackInfoCallback {
    final Radio68592 outer;

    final AudioItem item;

    Radio68592$16(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio68592.access$5000(outer);
        outer.tagTitle = item.title;
        if (trackinfo != null) {
            outer.tagArtist = trackinfo.artist;
            outer.tagAlbum = trackinfo.album;
            outer.tagGenre = trackinfo.genre;
        } else {
            outer.tagArtist = "";
            outer.tagAlbum = "";
            outer.tagGenre = "";
        }
        outer.tagComment = "";
        outer.tagUrl = item.url;
        Radio68592.access$4800(outer);
        // All tag fields and editingTags are set before showDialog(2).
        outer.editingTags = true;
        Radio68592.access$5200(outer);
        outer.showDialog(2);
    }
}
