package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio183798$18 implements Runnable {
    final Radio183798 this$0;

    Radio183798$18(Radio183798 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
