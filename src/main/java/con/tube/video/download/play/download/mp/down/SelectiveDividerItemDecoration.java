/*
 * RecyclerView decoration that puts a divider in front of each child whose view holder reports
 * itself selectable and adds spacing at the list's edges. getItemOffsets reserves room for the
 * divider plus padding in front of such items, and extra edge spacing for the first item after the
 * header and for the last item. onDraw paints each divider inside that reserved room, skipping the
 * first attached child. Holders that do not implement Selectable fall back to selectAllByDefault,
 * which stays false, so they get no divider.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;

    private boolean selectAllByDefault;
    /**
     * hasHeader is set true in the constructor, so leading edge spacing goes to position 1, not
     * position 0.
     */
    private boolean hasHeader;
    private int edgeSpacing;

    private int padding;

    public interface Selectable {
        boolean isSelectable();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android:listDivider drawable; its intrinsic height or width
        // sets the divider's thickness.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted; any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        Resources r = context.getResources();
        // The material_padding dimension serves both as the padding before each divider and as the
        // edge spacing.
        padding = r.getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // A holder implementing Selectable decides for itself; any other holder gets
        // selectAllByDefault.
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return selectAllByDefault;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Worked example, vertical, header present, padding 16, divider height 1: position 1 when
        // selectable gets top 16+16+1=33; a selectable item in the middle gets top 17; the last
        // item gets bottom 16, plus top 17 if selectable.
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int before = 0;
        int after = 0;
        // Because this is an else-if, an item that is both position 1 and the last item gets
        // leading spacing but no trailing spacing.
        if (position == (hasHeader ? 1 : 0)) {
            before = edgeSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            after = edgeSpacing;
        }

        // Position 0 never gets a divider offset, and neither does a view whose layout position is
        // -1 (RecyclerView.NO_POSITION).
        if (position > 0 && shouldDrawDivider(view, parent)) {
            before += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
            }
        } else {
            // still apply the edge spacing when no divider is drawn
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int count = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Starting at index 1 skips the first attached child, whatever its adapter position.
            for (int i = 1; i < count; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the rounded translation makes the divider follow items while they
                    // animate.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends where the child's margin starts, inside the offset
                    // reserved in getItemOffsets.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int count = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < count; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    // Horizontal mirror: the divider ends at the child's left margin, includes the
                    // translation and is dividerWidth wide.
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
