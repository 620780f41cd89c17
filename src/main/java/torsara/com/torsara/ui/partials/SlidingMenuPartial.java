/*
 * Sets up a sliding-up panel's collapsed height and shows its chat view, then switches the panel
 * between anchored and collapsed.
 */
package torsara.com.torsara.ui.partials;

import android.content.Context;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DpUtils;

public class SlidingMenuPartial
{
    public void init(Context context, SlidingUpPanelLayout layout, boolean isFacebook)
    {
        // A true flag makes the collapsed strip zero pixels high, hiding it; otherwise 40 dp stays
        // visible.
        if(isFacebook)
            layout.setPanelHeight(DpUtils.getPixelsFromDP(context, 0));
        else
            layout.setPanelHeight(DpUtils.getPixelsFromDP(context, 40));
        layout.findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
    }

    public void preformOpenClose(SlidingUpPanelLayout layout, boolean state)
    {
        // True anchors the panel rather than fully expanding it.
        if(state)
            layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        else
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
}
