/*
 * A Button subclass that, in each of its three constructors, passes itself to
 * CustomFontGenerator.setDefaultBoldFont. The call comes after the superclass constructor, so the
 * hook receives a fully built view.
 */
package torsara.com.torsara.ui.custom_views.fontableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import torsara.com.torsara.ui.custom_views.fontableviews.abs.CustomFontGenerator;

public class FontableBoldButton extends Button {

    public FontableBoldButton(Context context) {
        super(context);
        CustomFontGenerator.setDefaultBoldFont(this);
    }

    public FontableBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setDefaultBoldFont(this);
    }

    /**
     * This is the constructor path used when a default style is supplied; the hook runs after
     * those style attributes are applied.
     */
    public FontableBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setDefaultBoldFont(this);
    }
}
