/*
 * Reacts to the system's audio-becoming-noisy broadcast by sending AudioService a PAUSE action
 * with IGNORE_PAUSE_IF_STOPPED set to true.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
	    if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
	        // ask the audio service to pause playback
	    	Intent audioIntent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.PAUSE", null, context, AudioService.class);
			audioIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.IGNORE_PAUSE_IF_STOPPED", true);
			context.startService(audioIntent);
	    }
	    
	    
	}
}
