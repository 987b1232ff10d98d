/*
 * Posted work for the outer Radio63381 that ends a track info request without a result, closing
 * the waiting dialog and showing an error toast.
 */
package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63381_UnableToGetTrackInfoRunnable implements Runnable {

	final /*synthetic*/ Radio63381 outer;

	Radio63381_UnableToGetTrackInfoRunnable(final Radio63381 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast. No track info dialog is
		// opened.
		outer.removeDialog(Radio63381.DOWNLOAD_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
