/*
 * Receives the outcome of resolving stream info for one AudioItem on behalf of Radio63378. On
 * success the stored item and the StreamInfo go to owner.showTrackInfo; on failure nothing is
 * shown to the user from this class.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63378_DownloadListener implements InfoLoader.ResolveListener
{
    final Radio63378 owner;
    final AudioItem item;

    Radio63378_DownloadListener( Radio63378 owner, AudioItem item )
    {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onResolved( StreamInfo streamInfo )
    {
        owner.showTrackInfo( item, streamInfo );
    }

    @Override
    public final void onError( String message, int errorType )
    {
        // Only error types -3 and -1 keep the message, stored in lastBadHtml. Every other type is
        // dropped with no report.
        switch ( errorType )
        {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
