package con.tube.video.download.play.download.mp.down;

final class Radio63378$15 implements InfoLoader.ResolveListener
{
    final Radio63378 this$0;
    final AudioItem val$item;

    Radio63378$15( Radio63378 par1, AudioItem item )
    {
        this$0 = par1;

        val$item = item;
    }

    @Override
    public final void onResolved( StreamInfo streamInfo )
    {
        this$0.showTrackInfo( val$item, streamInfo );
    }

    @Override
    public final void onError( String message, int errorType )
    {
        String trackInfoStr;
        // Only error types -3 and -1 keep the message, stored in lastBadHtml. Every other type is
        // dropped with no report.
        switch ( errorType )
        {
            case -3:
            case -1:
                trackInfoStr = message;
                this$0.lastBadHtml = trackInfoStr;
                break;
            default:
                break;
        }
    }
}
