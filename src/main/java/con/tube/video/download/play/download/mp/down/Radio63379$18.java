package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63379$18 implements Runnable {
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  Radio63379$18(Radio63379 this$0) {
    outer = this$0;
  }

  final Radio63379 outer;
}
