/*
 * Runnable for a failed track-info lookup in Radio63380: it removes dialog 3, shows a long
 * unable_to_get_track_info toast and leaves the track-info fields as they were.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63380_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio63380 owner;

    Radio63380_UnableToGetTrackInfoRunnable(Radio63380 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, so the long toast is not left behind an open dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
