/*
 * Delivers the result of a track-info fetch for one AudioItem to Radio63378. It copies title and
 * description from the item and artist, album and year from the TrackInfo when present, then
 * replaces DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63378_TrackInfoCallback implements TrackInfoCallback
{
    final Radio63378 owner;
    final AudioItem item;

    Radio63378_TrackInfoCallback( Radio63378 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    /*获取详细信息弹框*/
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog( Radio63378.DIALOG_GETTING_TRACK_INFO );
        // Clearing the task and pending item marks the fetch as finished on the owner.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if ( trackInfo != null )
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Cleared rather than left alone so the dialog never shows the artist, album or year
            // of a previously shown track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always empty for this kind of item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll is reset so a new track's text starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog( Radio63378.DIALOG_TRACK_INFO );
    }
}
