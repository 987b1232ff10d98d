package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63379_UnableToGetTrackInfoRunnable implements Runnable {
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  Radio63379_UnableToGetTrackInfoRunnable(Radio63379 owner) {
    outer = owner;
  }

  final Radio63379 outer;
}
