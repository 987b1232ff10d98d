/*
 * Runnable for a failed track-info lookup in Radio63378: it removes DIALOG_GETTING_TRACK_INFO and
 * then shows a long unable_to_get_track_info toast, leaving the track-info fields untouched.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63378_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio63378 owner;

    Radio63378_UnableToGetTrackInfoRunnable( Radio63378 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( Radio63378.DIALOG_GETTING_TRACK_INFO );
        // Dialog 3 is removed first.
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
