/*
 * Base activity for the audio screens. onCreate first lets the subclass set its layout through
 * setContentView(). If isToolbarEnabled says so, it then installs R.id.toolbar as the action bar,
 * and it shows the Up arrow only when isParentReachable is true. onPostCreate then reports the
 * toolbar colours as -1, -1. A press on Up goes through ParentResolver.findParent, which walks
 * getParentClassNamesArray in order and starts the first class that loads, with CLEAR_TOP; the
 * screen finishes whether or not a parent was found.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's content view and toolbar, and takes the toolbar's Up
 * arrow to the first parent activity named by {@link #getParentClassNamesArray()} that resolves.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the Up parent of a screen: the first of its parent class names that resolves to a class.
     */
    public static class ParentResolver {
        /** The navigation style (the screens pass "material") does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        /**
         * Returns the class of the first name that Class.forName can load, skipping names that
         * fail. An empty array, which is the base default, gives null. Example: {"a.Missing",
         * "a.Main"} gives a.Main.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById can only find R.id.toolbar once
        // the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        // getSupportActionBar is null when no toolbar was installed and the theme supplies none,
        // so the Up arrow is only set on a real bar.
        if (getSupportActionBar() != null && isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** No palette is taken from the toolbar: the screens get -1, -1 ("from the theme"), once their views exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the whole onCreate chain, including the subclass's, so
        // overriders of onToolbarSwatchReady can already reach their views.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** True when the layout holds a toolbar R.id.toolbar to use as the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; otherwise the theme's colorPrimaryDark does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Fully qualified class names of the candidate Up parents, first choice first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** True when Up has a parent to go to; the toolbar then shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Toolbar colours, or -1 for "take it from the theme". */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * The inflater and the flag are ignored; only the menu is passed to the framework's
     * onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentResolver.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back a parent already in the back stack and drops the screens
                // above it, instead of stacking a second copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs even when no parent resolved, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
