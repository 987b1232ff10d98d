/*
 * Reports a failed track-info lookup on Radio68227: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the owner as context.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio68227_UnableToGetTrackInfoRunnable implements Runnable {

    final Radio68227 owner;

    Radio68227_UnableToGetTrackInfoRunnable(Radio68227 radio68227) {
        owner = radio68227;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
