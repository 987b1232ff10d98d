package con.tube.video.download.play.download.mp.down;

final class Radio63378$17 implements Runnable
{
    final Radio63378 this$0;
    final AudioItem val$item;

    Radio63378$17( Radio63378 par1, AudioItem item )
    {
        this$0 = par1;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo in Radio63378$16: artist, album and year are cleared,
        // so no values of an earlier track remain.
        this$0.removeDialog( 3 );
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
