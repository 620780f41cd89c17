/*
 * Collects a phone number on a numeric keypad, checks it with libphonenumber against the country
 * code shown on screen, and sends it to the server in an access request. Choosing a country opens
 * a picker activity whose result rewrites the country name and "+code" labels that sendNumber
 * later reads. Tapping Next or typing a number of the right length runs sendNumber. On success the
 * progress dialog is dismissed first and VerifyPhoneCodeActivity opens with the number in
 * international format. On failure the user stays here and sees an error toast.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.serverapi.auth.ApiRequestAccess;
import torsara.com.torsara.ui.custom_views.NumPadView;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class RequestAccessActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_access);


        // The view with id test opens VerifyPhoneCodeActivity directly, with no validation, no
        // request and no phone_number extra.
        findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RequestAccessActivity.this, VerifyPhoneCodeActivity.class);
                startActivity(intent);
            }
        });

        // The tapped view's Handler is passed on so the server callbacks run their UI work on the
        // main thread.
        findViewById(R.id.btn_request_access_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNumber(v.getHandler());
            }
        });

        // The keypad writes its keys into the phone number field, so key presses also fire the
        // TextWatcher below.
        NumPadView numPadView = (NumPadView)findViewById(R.id.numpad);
        numPadView.setInputEditText((EditText) findViewById(R.id.edit_request_access_phone_number));

        // Both the country row and the code label open the same picker, and its reply comes back
        // through onActivityResult with request code 921.
        findViewById(R.id.current_country_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectCountryDialog();
            }
        });

        findViewById(R.id.country_code_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectCountryDialog();
            }
        });

        EditText edit_request_access_phone_number = (EditText)findViewById(R.id.edit_request_access_phone_number);
        edit_request_access_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Sends automatically once the length fits a full number. "0521234567" (10 chars,
                // leading 0) and "521234567" (9 chars, no leading 0) both trigger, while
                // "052123456" (9 chars, leading 0) waits for another digit. The Handler made here
                // binds to the main thread this watcher runs on.
                if (s.length() == 10 && s.charAt(0) == '0'
                        || s.length() == 9 && s.charAt(0) != '0') {
                    sendNumber(new Handler());
                }
            }
        });

    }

    /**
     * Shows a toast and stops if either field is empty or the number fails validation. Otherwise
     * it shows a DefaultPB and requests access with the number in E.164 form. Both callbacks post
     * back through handler, so they may be invoked off the main thread.
     */
    private void sendNumber(final Handler handler) {
        EditText vNumber = (EditText) findViewById(R.id.edit_request_access_phone_number);
        String number = ((EditText)findViewById(R.id.edit_request_access_phone_number)).getText().toString();
        String cuntryCode = ((TextView)findViewById(R.id.country_code_text_view)).getText().toString();
        if (number.isEmpty() || cuntryCode.isEmpty()) {
            Toast.makeText(this, "Please check your number", Toast.LENGTH_SHORT).show();
        } else {
            Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();
            // The label holds "+code", so stripping "+" turns "+44" into 44.
            numberProto.setCountryCode(Integer.parseInt(cuntryCode.replace("+","")));
            // Removes '*' and '#', which the keypad may enter, so the rest parses as a long. As a
            // long the leading zero drops: "07911123456" becomes 7911123456, and with country code
            // 44 the E164 format below yields "+447911123456".
            numberProto.setNationalNumber(Long.parseLong(number.replaceAll("\\*", "").replaceAll("#", "")));
            boolean isValid = PhoneNumberUtil.getInstance().isValidNumber(numberProto);
            if (!isValid) {
                Toast.makeText(this, "Please check your number", Toast.LENGTH_SHORT).show();
            }else{
                final DefaultPB defaultPB = new DefaultPB(this);
                defaultPB.show();
                new ApiRequestAccess(this).request(PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164),
                        new Action() {
                            @Override
                            public void execute() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Logs the second registration funnel step before leaving
                                        // this screen.
                                        LocalyticsManager.send(LocalyticsManager.REGISTRATION_FUNNEL_2);

                                        Intent intent = new Intent(RequestAccessActivity.this, VerifyPhoneCodeActivity.class);
                                        intent.putExtra("phone_number", PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                                        // When the dialog is still showing, the next screen starts
                                        // only from its dismiss listener, so this activity
                                        // finishes only after the dialog has closed. Otherwise it
                                        // starts at once.
                                        if (defaultPB != null && defaultPB.isShowing()) {
                                            defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    startActivity(intent);
                                                    RequestAccessActivity.this.finish();
                                                }
                                            });
                                            defaultPB.dismiss();
                                        } else {
                                            startActivity(intent);
                                            RequestAccessActivity.this.finish();
                                        }
                                    }
                                });
                            }
                        },
                        new TAction<String>() {
                            @Override
                            public void execute(final String param) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server's failure text is shown after "ERROR ", and
                                        // the user stays on this screen to retry.
                                        if (defaultPB != null && defaultPB.isShowing()) {
                                            defaultPB.dismiss();
                                        }
                                        Toast.makeText(RequestAccessActivity.this, "ERROR "+param, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                );
            }
        }
    }

    private void openSelectCountryDialog() {
        Intent intent = new Intent(this,SelectCountryActivity.class);
        startActivityForResult(intent, 921);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to request code 921 updates the labels. "+" is prepended to the
        // code here, and sendNumber strips it again.
        if ( requestCode==921 && resultCode==Activity.RESULT_OK ) {
            ((TextView)findViewById(R.id.country_name_text_view)).setText(data.getStringExtra("country_name"));
            ((TextView)findViewById(R.id.country_code_text_view)).setText("+"+data.getStringExtra("country_code"));
        }
    }


}
