/*
 * Closes the track-info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(final Radio68226 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio68226.DIALOG_ID_TRACKINFO_PROGRESS);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio68226 radio;
}
