/*
 * Runnable for a failed track-info lookup in Radio183797: it removes the getting-info dialog and
 * shows a long unable_to_get_track_info toast.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio183797_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio183797 owner;

    Radio183797_UnableToGetTrackInfoRunnable(Radio183797 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio183797.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
