/*
 * Shows a fixed error layout in a dialog with no title, a transparent window background and the
 * PauseDialogAnimation window animation.
 */
package torsara.com.torsara.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import torsara.com.torsara.R;

public class ErrorDialog extends Dialog{


    public ErrorDialog(Context context) {
        super(context);
        this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    public static void display(Context ctx){
        ErrorDialog dialog=new ErrorDialog(ctx);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this request before setContentView, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_error);

    }


}
