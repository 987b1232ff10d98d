package con.tube.video.download.play.download.mp.down;

import android.widget.Toast;

final class Radio63378$18 implements Runnable
{
    final Radio63378 this$0;

    Radio63378$18( Radio63378 par1 )
    {
        this$0 = par1;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
