package con.tube.video.download.play.download.mp.down;

final class Radio63378$16 implements TrackInfoCallback
{
    final Radio63378 this$0;
    final AudioItem val$item;

    Radio63378$16( Radio63378 par1, AudioItem item )
    {
        this$0 = par1;
        val$item = item;
    }

    /*获取详细信息弹框*/
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog( 3 );
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        if ( trackInfo != null )
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Cleared rather than left alone so the dialog never shows the artist, album or year
            // of a previously shown track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always empty for this kind of item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
