package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio183797_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio183797 owner;

    Radio183797_UnableToGetTrackInfoRunnable(Radio183797 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
