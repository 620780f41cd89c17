package torsara.com.torsara.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The meeting icon URLs of one grid page. The chosen icon is kept in static fields, shared by all
 * pages: its frame (which shows the check overlay tagged "iv2") and its URL.
 */
public class MeetingIconListAdapter {

    public static String currentSelectedString = "";
    public static FrameLayout currentSelected;

    private final List<String> icons;

    public MeetingIconListAdapter(Context context, List icons) {
        this.icons = icons != null ? (List<String>) icons : new ArrayList<String>();
    }

    /**
     * Makes the frame the selected one; a previously selected other frame loses its check overlay,
     * so only one icon shows as chosen.
     */
    public static void setCurrentSelected(FrameLayout frameLayout) {
        if (currentSelected != null && currentSelected != frameLayout) {
            View check = currentSelected.findViewWithTag("iv2");
            if (check != null) {
                currentSelected.removeView(check);
            }
            currentSelected.setTag(Boolean.valueOf(false));
        }
        currentSelected = frameLayout;
    }

    public static void setCurrentSelectedString(String url) {
        currentSelectedString = url;
    }

    public int getCount() {
        return icons.size();
    }

    public String getItem(int position) {
        return icons.get(position);
    }
}
