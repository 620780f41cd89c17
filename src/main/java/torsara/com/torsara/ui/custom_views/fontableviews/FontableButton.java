package torsara.com.torsara.ui.custom_views.fontableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import torsara.com.torsara.ui.custom_views.fontableviews.abs.CustomFontGenerator;

/**
 * Every constructor applies the regular font after super, so buttons built in code and from XML
 * layouts get the same typeface.
 */
public class FontableButton extends Button {

    public FontableButton(Context context) {
        super(context);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setDefaultFont(this);
    }
}
