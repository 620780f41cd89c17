/*
 * Shows the bundled terms PDF in a vertically swiping viewer starting at page one. A progress
 * dialog stays up from the start of loading until the load-complete listener fires or the screen
 * is destroyed. Closing the screen plays a hold and slide-out-right transition.
 */
package torsara.com.torsara.ui.activities;

import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import torsara.com.torsara.R;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class TermsActivity extends TorsaraActivity {

    /**
     * Dismissed by whichever comes first, the load callback or onDestroy.
     */
    private DefaultPB defaultPB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

        PDFView pdfView = (PDFView) findViewById(R.id.pdfview);
        defaultPB = new DefaultPB(this);
        defaultPB.show();
        pdfView.fromAsset("terms.pdf")
                .defaultPage(1)
                .showMinimap(false)
                .enableSwipe(true)
                .swipeVertical(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // The check skips a second dismissal when onDestroy has already closed the
                        // dialog.
                        if (defaultPB != null && defaultPB.isShowing()) {
                            defaultPB.dismiss();
                        }
                    }
                })
                .load();
	}

    @Override
    protected void onDestroy() {
        // A screen closed before the PDF loaded takes its progress dialog with it.
        if (defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish, so it applies to every path that calls finish,
        // including the default back handling.
        overridePendingTransition(R.anim.hold, R.anim.quick_out_to_right);
    }
}
