/*
 * Removes the owner's download dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63382_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio63382 owner;

    Radio63382_UnableToGetTrackInfoRunnable(Radio63382 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio63382.DOWNLOAD_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
