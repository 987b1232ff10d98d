/*
 * Abstract ContentProvider base that keeps a per-thread Boolean in a ThreadLocal field.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
