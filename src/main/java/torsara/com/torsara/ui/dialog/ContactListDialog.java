/*
 * Shows the contact-list layout. The ok button stores the preference and then dismisses; the
 * cancel button only dismisses and stores nothing.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import torsara.com.torsara.R;

/**
 * Asks whether the app may use the contact list. A yes stores the "allow_contact_list" preference,
 * which SplashActivity reads to skip this dialog later.
 */
public class ContactListDialog extends TransparentDialog {

    /**
     * The key under which the yes is stored in the default shared preferences.
     */
    private static final String ALLOW_CONTACT_LIST = "allow_contact_list";

    public ContactListDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_contact_list);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // commit writes synchronously, so the stored value is in place before dismiss
                // runs.
                prefs.edit().putBoolean(ALLOW_CONTACT_LIST, true).commit();
                dismiss();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
