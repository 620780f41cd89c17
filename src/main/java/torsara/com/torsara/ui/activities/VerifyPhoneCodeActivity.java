/*
 * Verifies the code sent to a phone number that the previous screen passes in the intent. A number
 * pad feeds a three-character code, mirrored into three text cells. Reaching three characters or
 * pressing Next calls login with the number stripped of dashes and spaces. On success, contacts
 * and groups are synced and meetings fetched, then profile creation opens once the progress dialog
 * has closed. On failure, a toast shows the error. Both the back button and the back key return to
 * the access-request screen, and the retry button requests a new code.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.auth.ApiRequestAccess;
import torsara.com.torsara.framework.serverapi.group.GroupGet;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.framework.serverapi.user.ContactsGetAll;
import torsara.com.torsara.ui.custom_views.NumPadView;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class VerifyPhoneCodeActivity extends Activity {

	/**
	 * Intent extra key for the entered number. The value is displayed, then sent with every login
	 * and resend request.
	 */
	public static final String PHONE_NUMBER = "phone_number";
    private String inputNumber;
    /**
     * Holds the dialog of the latest login attempt, so loadMeetings can dismiss it and chain the
     * next screen. Each valid submission creates a new one and overwrites this reference.
     */
    private DefaultPB defaultPB;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virify_phone_code);
        if(getIntent() != null) {
            inputNumber = getIntent().getStringExtra(PHONE_NUMBER);
            // Only a non-empty number is written into the header text.
            if(!inputNumber.isEmpty()) {
                ((TextView) findViewById(R.id.current_number)).setText(inputNumber);
            }
        }

        handleNumPad();

        verifyCode();

        // This button opens profile creation directly, without any login request.
        findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VerifyPhoneCodeActivity.this, CreateProfileActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VerifyPhoneCodeActivity.this, RequestAccessActivity.class);
                startActivity(intent);
                finish();
            }
        });
        initResendCode();
	}

	private void verifyCode() {
		findViewById(R.id.btn_request_access_next).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
                // The button's own handler posts to the UI thread, so the login callbacks can
                // touch the UI through it.
                sendPinCode(v.getHandler());
			}
		});
	}

    /**
     * Sends nothing unless the code has at least three characters and the number is non-empty;
     * otherwise it shows a toast. Dashes and spaces are stripped, so "054-123 4567" is sent as
     * "0541234567". On success, loadData runs directly in the callback. A failure is posted to the
     * UI thread: it records the funnel and analytics events, dismisses the progress dialog and
     * shows the error.
     */
    private void sendPinCode(final Handler handler) {
        GoogleAnalyticsManager.send(this, "Validate phone", "Signup", "Validate_phone_Next_input_password");

        final NumPadView numPadView = (NumPadView) findViewById(R.id.numpad);
        if(numPadView.getInputEditText().getText().toString().length() < 3 || inputNumber.isEmpty()){
            Toast.makeText(VerifyPhoneCodeActivity.this, "Please check your number", Toast.LENGTH_SHORT).show();
        }else {
            defaultPB = new DefaultPB(this);
            defaultPB.show();
            new ApiRequestAccess(VerifyPhoneCodeActivity.this).login(
                    inputNumber.replaceAll("-", "").replaceAll(" ", ""),
                    numPadView.getInputEditText().getText().toString(),
                    new Action() {
                        @Override
                        public void execute() {
                            loadData(handler);
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(final String s) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LocalyticsManager.send(LocalyticsManager.REGISTRATION_FUNNEL_4);
                                    GoogleAnalyticsManager.send(VerifyPhoneCodeActivity.this, "Validate phone", "Signup", "Validate_phone_Input_password");

                                    if(defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
                                    String msg = s;
                                    // Only the exact text "Bad code" is replaced by the localized
                                    // error body; any other server message is shown as received.
                                    if (s.equals("Bad code")) msg = TorsaraApplication.getContext().getString(R.string.dialog_error_body);
                                    Toast.makeText(VerifyPhoneCodeActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        }

    }

    /**
     * Requests a new code for the same cleaned number. This uses its own local progress dialog
     * rather than the field, so an open login dialog is unaffected. Both outcomes are posted
     * through the retry button's handler and end with a toast.
     */
    private void initResendCode() {
		findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                GoogleAnalyticsManager.send(VerifyPhoneCodeActivity.this, "Validate phone", "Signup", "Validate_phone_Didn\u2019t_get_code");

                final NumPadView numPadView = (NumPadView) findViewById(R.id.numpad);
                if(inputNumber.isEmpty()){
                    Toast.makeText(VerifyPhoneCodeActivity.this, "Please check your number", Toast.LENGTH_SHORT).show();
                }else {
                    final DefaultPB defaultPB = new DefaultPB(VerifyPhoneCodeActivity.this);
                    defaultPB.show();
                    new ApiRequestAccess(VerifyPhoneCodeActivity.this).request(
                            inputNumber.replaceAll("-", "").replaceAll(" ", ""),
                            new Action() {
                                @Override
                                public void execute() {
                                    v.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
                                            String msg = "The code will be resend to your number";

                                            Toast.makeText(VerifyPhoneCodeActivity.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }, new TAction<String>() {
                                @Override
                                public void execute(final String s) {
                                    v.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
                                            String msg = "ERROR " + s;
                                            Toast.makeText(VerifyPhoneCodeActivity.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                }
			}
		});
	}

	/**
	 * Mirrors the first three characters of the input into their own cells. Input longer than
	 * three is cut to its first two characters plus the newest one, so "1234" becomes "124". That
	 * setText re-enters this watcher with exactly three characters, which fills the cells and
	 * submits. Any change that leaves exactly three characters therefore starts a login request.
	 */
	private void handleNumPad() {
		final NumPadView numPadView = (NumPadView) this.findViewById(R.id.numpad);

		numPadView.getInputEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String code = numPadView.getInputEditText().getText().toString();
				if (code.length() > 3) {
					numPadView.getInputEditText().setText(code.substring(0, 2) + code.charAt(code.length() - 1));
				}
                else {

                    if (code.length() >= 1) ((TextView) findViewById(R.id.text_code_1)).setText(String.valueOf(code.charAt(0)));
                    else ((TextView) findViewById(R.id.text_code_1)).setText("");

                    if (code.length() >= 2) ((TextView) findViewById(R.id.text_code_2)).setText(String.valueOf(code.charAt(1)));
                    else ((TextView) findViewById(R.id.text_code_2)).setText("");

                    if (code.length() >= 3) {
                        ((TextView) findViewById(R.id.text_code_3)).setText(code.toString().substring(2));

                        // The watcher runs on the UI thread, so this new Handler posts to it. Each
                        // time the input reaches three characters, a new request and progress
                        // dialog start.
                        sendPinCode(new Handler());
                        LocalyticsManager.send(LocalyticsManager.REGISTRATION_FUNNEL_3);
                    }
                    else ((TextView) findViewById(R.id.text_code_3)).setText("");
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		GoogleAnalyticsManager.send(this, "Validate phone", "Signup", "Validate_phone_Back_input_password");
        Intent intent = new Intent(this, RequestAccessActivity.class);
        startActivity(intent);
		finish();
	}

    /**
     * Runs in the login success callback. Contact and group sync are started but not awaited; only
     * the meetings result decides when the screen is left.
     */
    private void loadData(final Handler handler) {
        refreshTorsaraUsers();
        refreshTorsaraGroups();
        loadMeetings(handler);
    }

    /**
     * Runs synchronously on the caller's thread. It queries contacts that are in a visible group
     * and have a phone number, builds the number-to-id map and sends it. Both server callbacks are
     * empty.
     */
    private void refreshTorsaraUsers() {

        HashMap<String, Long> contactsWithId = new HashMap<>();
        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?  AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
        // The two values are bound in order to the two placeholders, for visible group and has
        // phone number.
        String[] Args = new String[]{"1", "1"};
        String[] projection = new String[]{ContactsContract.Contacts._ID};
        Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, Args, null);
        while (cur.moveToNext()) {
            long id = cur.getLong(0);
            getContactNumbers(id, contactsWithId);
        }
        cur.close();
        new ContactsGetAll(VerifyPhoneCodeActivity.this).getAll(contactsWithId, new Action() {
            @Override
            public void execute() {
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {

            }
        });
        RLog.d("test", "test");
    }

    /**
     * Adds every normalized number of one contact under that contact's id, overwriting any earlier
     * id for the same number. A row without a normalized number is stored under the null key.
     */
    public void getContactNumbers(long id, HashMap<String, Long> contactsWithId){
        String[] projection = { ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER };
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
        while (phones.moveToNext()) {
            contactsWithId.put(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)), id);
        }
        phones.close();
    }

    /**
     * Does nothing without a current user id. Only group members are merged here, not the creator,
     * and only their history flag is copied from the local row before saving.
     */
    private void refreshTorsaraGroups() {
        if(UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getId() != null) {
            UserManager.getInstance().getCurrentUser().save();
            new GroupGet(VerifyPhoneCodeActivity.this).getAll(UserManager.getInstance().getCurrentUser().getId(), new TAction<ArrayList<MeetGroup>>() {
                @Override
                public void execute(ArrayList<MeetGroup> meetGroups) {
                    for (MeetGroup meetGroup : meetGroups) {
                        for (User user : meetGroup.getMembers()) {
                            User tempUser = (User) ORM.getById(User.class, user.getId());
                            if (tempUser != null && tempUser.isCachedToHistory() != null)
                                user.setIsCachedToHistory(tempUser.isCachedToHistory());
                            user.save();
                        }
                        meetGroup.save();
                    }
                }
            }, new TAction<String>() {
                @Override
                public void execute(String s) {

                }
            });
        }
    }

    /**
     * On success, a non-null list replaces the current meetings. Navigation is then posted to the
     * UI thread and waits for the progress dialog to close if it is still showing.
     */
    private void loadMeetings(final Handler handler) {
        new ServiceGetMeetings(this).getAll(false, new TAction<ArrayList<Meeting>>() {
            @Override
            public void execute(ArrayList<Meeting> meetings) {
                if(meetings != null) MeetingManager.INSTANCE.setCurrentMeetings(meetings);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (defaultPB != null && defaultPB.isShowing()) {
                            // The listener is attached before dismiss so that this very dismissal
                            // opens profile creation and finishes the screen.
                            defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    startActivity(new Intent(VerifyPhoneCodeActivity.this, CreateProfileActivity.class));
                                    finish();
                                }
                            });
                            defaultPB.dismiss();
                        }else{
                            startActivity(new Intent(VerifyPhoneCodeActivity.this, CreateProfileActivity.class));
                            finish();
                        }
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                // A failed request leaves the current meetings unchanged; the signed-in user still
                // goes on to the profile.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
                        startActivity(new Intent(VerifyPhoneCodeActivity.this, CreateProfileActivity.class));
                        finish();
                    }
                });
            }
        });
    }
}
