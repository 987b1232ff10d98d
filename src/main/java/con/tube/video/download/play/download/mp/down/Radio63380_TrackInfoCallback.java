/*
 * Delivers the result of a track-info fetch for one AudioItem to Radio63380: title and description
 * come from the item, artist, album and year from the TrackInfo when present, and dialog 2 then
 * replaces dialog 3.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63380_TrackInfoCallback implements TrackInfoCallback {
    final Radio63380 owner;

    final AudioItem item;

    Radio63380_TrackInfoCallback(Radio63380 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.owner.removeDialog(3);
        // Clearing infoTask and gettingTrackInfo marks the fetch as finished on the owner.
        this.owner.infoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // When no info is available, the fields are blanked so values from a previously shown
            // item don't remain.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll resets to 0 so a new track's text starts at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
