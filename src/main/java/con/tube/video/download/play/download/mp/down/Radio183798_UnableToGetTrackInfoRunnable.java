/*
 * Runnable for a failed track-info lookup in Radio183798: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio183798_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio183798 owner;

    Radio183798_UnableToGetTrackInfoRunnable(Radio183798 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
