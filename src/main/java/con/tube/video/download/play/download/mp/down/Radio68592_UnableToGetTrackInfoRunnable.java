/*
 * Reports a failed track-info lookup on Radio68592: it closes the getting-info dialog and shows
 * the unable_to_get_track_info string as a long toast, with outer as the context.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio68592_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio68592 outer;

    Radio68592_UnableToGetTrackInfoRunnable(Radio68592 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Radio68592.DIALOG_GETTING_INFO);
        // Dialog 3 is removed first, so the message is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
