/*
 * Only sets its spinner layout when created; showing and dismissing it are left to the code that
 * creates it.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;

import torsara.com.torsara.R;

/**
 * Full-screen progress spinner shown while a request runs.
 */
public class DefaultPB extends TransparentDialog {

    public DefaultPB(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_default_pb);
    }
}
