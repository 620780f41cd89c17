/*
 * Offers a choice between taking a picture and picking one from the gallery. Each button runs its
 * action if one was given, then always closes the dialog.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;

public class SelectImageSourceDialog extends TransparentDialog {

    /**
     * Either action may be null; that button then only closes the dialog.
     */
    private Action actionCamera;
    private Action actionGallery;

    public SelectImageSourceDialog(Context context, Action actionCamera, Action actionGallery) {
        super(context);
        this.actionCamera = actionCamera;
        this.actionGallery = actionGallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_image_source);

        findViewById(R.id.btn_take_a_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss, so anything it starts begins while the dialog is
                // still showing.
                if (actionCamera != null) {
                    actionCamera.execute();
                }
                dismiss();
            }
        });

        findViewById(R.id.btn_upload_from_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionGallery != null) {
                    actionGallery.execute();
                }
                dismiss();
            }
        });
    }
}
