/*
 * Exercises the app's custom views and its divider decoration inside a set-up activity. The scrim
 * layouts are built by reflection, given insets, and drawn onto a canvas that records each
 * rectangle painted. The detaching list is checked for dropping its adapter when it leaves the
 * window. The divider tests lay out a five-row adapter whose rows 2 and 3 carry a selectable flag,
 * then read the offsets and the divider bounds the decoration computes for each row.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The custom views and the divider decoration, each on the rule its own code states. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * setup() takes the activity through create, start and resume, so views added to it get
     * attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Records the rectangles a ColorDrawable paints. */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Empty rectangles are skipped, and each one is copied in case the caller reuses its
            // Rect.
            if (!r.isEmpty()) rects.add(new Rect(r));
        }
    }

    @Test
    public void scrimLayoutsPaintOnlyTheInsetsAndOnlyWithADrawable() throws Exception {
        // A layout built from these attributes gets a foreground color to paint insets with; the
        // plain set leaves it without one.
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (Class<?> type : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup plain = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(activity, Robolectric.buildAttributeSet().build());
            ViewGroup painted = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, scrim);
            // fitSystemWindows is protected; it is looked up on each class itself, which is in the
            // test's package, so it can be invoked.
            Method fitSystemWindows = type.getDeclaredMethod("fitSystemWindows", Rect.class);
            for (ViewGroup v : new ViewGroup[]{plain, painted}) {
                // Laying out first gives the view a 100 by 200 size for the insets to be painted
                // against.
                v.layout(0, 0, 100, 200);
                // Insets are 24 at the top and 48 at the bottom, with none at the sides, and the
                // call reports them consumed.
                assertEquals(true, fitSystemWindows.invoke(v, new Rect(0, 24, 0, 48)));
            }
            assertTrue(type.getSimpleName(), plain.willNotDraw());
            assertFalse(type.getSimpleName(), painted.willNotDraw());

            RecordingCanvas canvas = new RecordingCanvas();
            painted.draw(canvas);
            // The side insets are zero, so their rectangles are empty and not recorded, leaving
            // the top and bottom strips.
            assertEquals(type.getSimpleName(), 2, canvas.rects.size());
            assertEquals(new Rect(0, 0, 100, 24), canvas.rects.get(0));
            // The bottom strip runs from 200 - 48 = 152 down to the bottom edge at 200.
            assertEquals(new Rect(0, 152, 100, 200), canvas.rects.get(1));
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWithTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows());
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    /** Position 2 is Selectable and says yes, 3 is Selectable and says no, the others are plain rows. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static class Selectable extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
            final boolean selectable;

            Selectable(View v, boolean selectable) {
                super(v);
                this.selectable = selectable;
            }

            @Override
            public boolean isSelectable() {
                return selectable;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type lets onCreateViewHolder know which row it is
            // building.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            // Every row is 100 by 10, so all five fit in the 500-pixel list and child i is
            // position i.
            v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            // The plain holder is an anonymous subclass because RecyclerView.ViewHolder is
            // abstract.
            return type == 2 || type == 3 ? new Selectable(v, type == 2) : new RecyclerView.ViewHolder(v) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }

    @Test
    public void dividerGoesOnlyBeforeRowsThatAreSelectable() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows());
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Measuring and laying out creates the child views that getItemOffsets is called with.
        list.layout(0, 0, 100, 500);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int[] tops = new int[5];
        for (int i = 0; i < 5; i++) {
            Rect out = new Rect();
            // A null state is passed; the offsets come from the child's position and its holder
            // alone.
            decoration.getItemOffsets(out, list.getChildAt(i), list, null);
            tops[i] = out.top;
        }
        assertEquals(0, tops[0]);
        assertEquals(padding, tops[1]);              // the first row after the header: edge spacing, no divider
        assertTrue(tops[2] > padding);               // padding plus the divider
        // Row 3 is selectable but reports false, so it gets no gap; row 4 is a plain row.
        assertEquals(0, tops[3]);
        assertEquals(0, tops[4]);
    }

    @Test
    public void dividerIsDrawnInTheGapBeforeItsRow() {
        // The same adapter is used in both directions; horizontally each row is 100 wide, so all
        // five fit in 500.
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            list.setAdapter(new Rows());
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            list.addItemDecoration(decoration);
            activity.setContentView(list);
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 500);

            // Drawing sets the divider drawable's bounds, and only row 2 gets a divider, so the
            // bounds read afterwards are those of row 2.
            decoration.onDraw(new Canvas(), list, null);
            // The drawable is a private field, so it is read by reflection.
            Drawable divider = ReflectionHelpers.getField(decoration, "divider");
            Rect drawn = divider.getBounds();
            View row = list.getChildAt(2);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Vertically the divider spans the full width and ends at the row's top, one
                // intrinsic height tall.
                assertEquals(new Rect(0, row.getTop() - divider.getIntrinsicHeight(), 500, row.getTop()), drawn);
            } else {
                // Horizontally it spans the full height and ends at the row's left edge, one
                // intrinsic width wide.
                assertEquals(new Rect(row.getLeft() - divider.getIntrinsicWidth(), 0, row.getLeft(), 500), drawn);
            }
        }
    }
}
