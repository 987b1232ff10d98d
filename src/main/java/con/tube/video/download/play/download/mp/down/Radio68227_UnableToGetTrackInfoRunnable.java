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
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
