/*
 * Runnable for a failed track-info lookup in Radio63379: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63379_UnableToGetTrackInfoRunnable implements Runnable {
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Closes dialog 3.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio63379_UnableToGetTrackInfoRunnable(Radio63379 owner) {
    outer = owner;
  }

  final Radio63379 outer;
}
