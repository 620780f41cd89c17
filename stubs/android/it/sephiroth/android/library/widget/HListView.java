// Stand-in for HListView (a horizontal list view that isn't served here): a horizontally
// scrolling row of its ListAdapter's views.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
    }
}
