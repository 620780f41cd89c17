/*
 * After the list draws its rows, dispatchDraw finds the nearest pinned-type row at or above the
 * first visible one, gets a separate view for it from the adapter and draws that view over the top
 * edge. The view is cached together with its position and dropped when the adapter is replaced or
 * reports a data change, so it is rebuilt on the next draw. An adapter that does not implement
 * PinnedSectionListAdapter gets plain ListView drawing.
 */
package torsara.com.torsara.ui.custom_views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section header of the rows at the top drawn over them while they
 * scroll. Headers are the rows whose view type the adapter reports as pinned; the next header
 * pushes the pinned one up. A thin shadow under the pinned header can be turned off.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The shadow fades from translucent black at its top edge to fully transparent at its bottom.
     */
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});
    private boolean shadowVisible = true;
    private View pinnedView;
    /**
     * -1 means no pinned view is cached.
     */
    private int pinnedPosition = -1;

    /**
     * Dropping the cached view on any data change keeps a stale header from being drawn;
     * dispatchDraw builds a fresh one.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearPinned();
        }

        @Override
        public void onInvalidated() {
            clearPinned();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter keeps its later changes from clearing this list's
        // pinned header.
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(dataObserver);
        }
        clearPinned();
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    private void clearPinned() {
        pinnedView = null;
        pinnedPosition = -1;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        if (first >= adapter.getCount()) {
            return;
        }
        int section = first;
        // Walks up from the first visible row; with headers at 0 and 5 and row 7 at the top,
        // section becomes 5.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // No header above the top row, or the header is itself the top row and fully in place.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }

        // getView gets a null convertView, so the pinned view is separate from the row the list
        // shows; it is measured to the padded width with an unspecified height.
        if (pinnedView == null || pinnedPosition != section) {
            pinnedView = adapter.getView(section, null, this);
            pinnedPosition = section;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        }

        // The next header, once it reaches the pinned one, pushes it up.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                // Only the first header below the top row counts; with a pinned height of 40 and
                // that header's top at 25, offset is -15 and the pinned view is drawn 15px higher.
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < pinnedView.getHeight()) {
                    offset = top - pinnedView.getHeight();
                }
                break;
            }
        }

        // Saving and restoring the canvas keeps the translate from shifting anything drawn after
        // this.
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        if (shadowVisible) {
            // 8dp in pixels, so 16px at density 2, placed right below the pinned view.
            int shadowHeight = (int) (8 * getResources().getDisplayMetrics().density);
            shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
            shadow.draw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
