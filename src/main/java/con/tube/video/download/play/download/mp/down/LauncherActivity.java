/*
 * Builds the start screen from the ENTRIES table: onCreate resolves each title resource into a
 * string array for a simple list, and a tap starts the activity stored in the same row. The list
 * position is the only link between a row and its activity, so the titles and the table must stay
 * in the same order.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles, then the preferences screen, and opens the
 * one picked. It is the screens' Up parent (R.array.activity_000_classes).
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** Each entry: the activity and its title. The audio screens come first, one line each. */
    static final Object[][] ENTRIES = {
            {Radio63378.class, R.string.Radio63378_activity_title},
            {Radio63379.class, R.string.Radio63379_activity_title},
            {Radio63380.class, R.string.Radio63380_activity_title},
            {Radio63381.class, R.string.Radio63381_activity_title},
            {Radio63382.class, R.string.Radio63382_activity_title},
            {Radio68226.class, R.string.Radio68226_activity_title},
            {Radio68227.class, R.string.Radio68227_activity_title},
            {Radio68592.class, R.string.Radio68592_activity_title},
            {Radio183797.class, R.string.Radio183797_activity_title},
            {Radio183798.class, R.string.Radio183798_activity_title},
            {PodcastPreferences.class, R.string.options_menu_preferences},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar(findViewById(R.id.toolbar));

        // One title per entry, in table order, so list positions match ENTRIES indices.
        String[] titles = new String[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            // Column 1 holds a string resource id, boxed as Integer because the table is
            // Object[][]; any other type there fails this cast when the screen opens.
            titles[i] = getString((Integer) ENTRIES[i][1]);
        }
        ListView list = findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes ENTRIES directly, which holds because the adapter shows exactly one
        // title per entry in table order.
        startActivity(new Intent(this, (Class<?>) ENTRIES[position][0]));
    }
}
