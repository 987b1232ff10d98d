package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63380$18 implements Runnable {
    final Radio63380 this$0;

    Radio63380$18(Radio63380 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, so the long toast is not left behind an open dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
