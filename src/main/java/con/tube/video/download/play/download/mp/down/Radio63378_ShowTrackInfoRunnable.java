/*
 * Runnable that fills Radio63378's track-info fields from a single AudioItem and swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO. It calls the owner's dialog methods directly,
 * so it is meant to be posted to the owner's main thread.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63378_ShowTrackInfoRunnable implements Runnable
{
    final Radio63378 owner;
    final AudioItem item;

    Radio63378_ShowTrackInfoRunnable( Radio63378 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo in Radio63378_TrackInfoCallback: artist, album and year
        // are cleared, so no values of an earlier track remain.
        owner.removeDialog( Radio63378.DIALOG_GETTING_TRACK_INFO );
        owner.trackInfoTask = null;
        // Both references are cleared, so the owner holds no finished fetch.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog( Radio63378.DIALOG_TRACK_INFO );
    }
}
