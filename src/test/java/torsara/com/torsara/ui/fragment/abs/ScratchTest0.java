package torsara.com.torsara.ui.fragment.abs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
public class ScratchTest0 {
    static void dump(View v, String ind) {
        if (v.getVisibility() == View.GONE) return;
        System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
