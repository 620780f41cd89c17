/*
 * Inflates its key layout into itself and wires every key once, in init. A digit key appends its
 * digit and the delete key removes the last character. The target field is resolved at click time
 * through getInputEditText, so setInputEditText may be called before or after the keys are wired.
 */
package torsara.com.torsara.ui.custom_views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import torsara.com.torsara.R;

/**
 * On-screen digit keys with a delete key. Keys type into the EditText given with setInputEditText,
 * or into the view's own field when none is given.
 */
public class NumPadView extends LinearLayout {

    /**
     * The index in this array is the digit its key types, so DIGIT_KEYS[7] appends "7"; the order
     * must stay 0 to 9.
     */
    private static final int[] DIGIT_KEYS = {R.id.numpad_key_0, R.id.numpad_key_1, R.id.numpad_key_2,
            R.id.numpad_key_3, R.id.numpad_key_4, R.id.numpad_key_5, R.id.numpad_key_6,
            R.id.numpad_key_7, R.id.numpad_key_8, R.id.numpad_key_9};

    private EditText inputEditText;

    public NumPadView(Context context) {
        super(context);
        init(context);
    }

    public NumPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_num_pad, this);
        }
        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            final String key = String.valueOf(digit);
            findViewById(DIGIT_KEYS[digit]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends at the end of the text, whatever the cursor position.
                    getInputEditText().getText().append(key);
                }
            });
        }
        findViewById(R.id.numpad_key_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable text = getInputEditText().getText();
                // On empty text nothing is deleted; "123" becomes "12".
                if (text.length() > 0) {
                    text.delete(text.length() - 1, text.length());
                }
            }
        });
    }

    public void setInputEditText(EditText inputEditText) {
        this.inputEditText = inputEditText;
    }

    public EditText getInputEditText() {
        // The fallback field is created once and kept; no code here adds it to a layout, so what
        // the keys type into it is not displayed.
        if (inputEditText == null) {
            inputEditText = new EditText(getContext());
        }
        return inputEditText;
    }
}
