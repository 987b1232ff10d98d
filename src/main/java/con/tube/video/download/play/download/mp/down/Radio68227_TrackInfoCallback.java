/*
 * Receives the tags read for one audio item and shows them on Radio68227. It closes dialog 3,
 * clears the running task and the pending item, copies the item's title, description and tags into
 * the owner's fields, and opens dialog 2.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68227_TrackInfoCallback implements TrackInfoCallback {

    final Radio68227      owner;
    final AudioItem    item;

    Radio68227_TrackInfoCallback(Radio68227 radio68227, AudioItem audioItem) {
        owner = radio68227;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (trackinfo != null) {
            // Single tags can still be null here, because TrackInfo.read returns an object as soon
            // as one of artist, album or year is present.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
