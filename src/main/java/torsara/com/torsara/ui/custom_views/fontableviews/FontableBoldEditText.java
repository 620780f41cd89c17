/*
 * An EditText subclass that, in each of its three constructors, hands itself to
 * CustomFontGenerator.setDefaultBoldFont. The call comes after the superclass constructor has
 * finished.
 */
package torsara.com.torsara.ui.custom_views.fontableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import torsara.com.torsara.ui.custom_views.fontableviews.abs.CustomFontGenerator;

public class FontableBoldEditText extends EditText {
    public FontableBoldEditText(Context context) {
        super(context);
        CustomFontGenerator.setDefaultBoldFont(this);
    }

    public FontableBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setDefaultBoldFont(this);
    }

    /**
     * This is the constructor path used when a default style is supplied; the hook runs after
     * those style attributes are applied.
     */
    public FontableBoldEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setDefaultBoldFont(this);
    }
}
