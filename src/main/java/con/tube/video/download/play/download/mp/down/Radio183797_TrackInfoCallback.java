/*
 * Receives the result of a track-info fetch for one AudioItem and copies it into Radio183797's
 * track-info fields, then replaces the getting-info dialog with the track-info dialog. Title and
 * description always come from the AudioItem; artist, album and year come from the TrackInfo when
 * one arrived.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio183797_TrackInfoCallback implements TrackInfoCallback {
    final Radio183797 owner;
    final AudioItem track;

    Radio183797_TrackInfoCallback(Radio183797 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog goes first, so only the info dialog remains afterwards.
        this.owner.removeDialog(Radio183797.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.track.title;
        // Null info blanks artist, album and year so values from an earlier track do not linger.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
        }
        // Cleared on this path whatever info holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        // A new track's info starts scrolled to the top; the flag is set before the dialog shows.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio183797.DIALOG_TRACK_INFO);
    }
}
