/*
 * Lets the user pick contacts or saved groups and stores the choice in the shared MeetingManager,
 * with the behavior set by the SET_FROM_SCREEN extra. onCreate reads that mode, initActivity loads
 * contacts on a background thread (plus MeetGroups unless inviting), and initList then wires the
 * adapter, search field and finish button. Tapping a group, or finishing with one selection, goes
 * straight to continueWithFinish. Finishing with several selections first opens the group-name
 * screen and resumes in onActivityResult. continueWithFinish then shows the quick-expose dialog,
 * opens a chat or just closes, depending on the mode.
 */
package torsara.com.torsara.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.abs.BaseModel;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;
import torsara.com.torsara.ui.adapters.WhoListAdapter;
import torsara.com.torsara.ui.dialog.DefaultPB;
import torsara.com.torsara.ui.dialog.QuickExposeFinishDialog;

public class WhoActivity extends SlideInActivity {
    /**
     * Extra key under which returnWithUser puts the chosen user's id in the result intent.
     */
    public static final String WHO_EXTRA = "who_Extra";
    /**
     * Extra key read in onCreate; its int value is one of MEET, QUICK_EXPOSE, INVITE_FRIENDS or
     * STRAT_CHAT.
     */
    public static final String SET_FROM_SCREEN = "is_from_quick_expose";
    /**
     * Mode of this screen. It stays MEET when the extra is absent, and it decides which models are
     * loaded, what a tap does and where continueWithFinish goes.
     */
    private int fromScreen = 0;
    public static final int MEET = 0;
    public static final int QUICK_EXPOSE = 1;
    public static final int INVITE_FRIENDS = 2;
    public static final int STRAT_CHAT = 3;
    private DefaultPB pbDialog;
    private ArrayList<BaseModel> userList;
    private ArrayList<BaseModel> selectedList;
    /**
     * Request code for the group-name screen; onActivityResult continues only for this code with
     * RESULT_OK.
     */
    private final static int CREATE_NEW_GROUP = 917;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null)
            fromScreen = getIntent().getIntExtra(SET_FROM_SCREEN, MEET);

        // Quick expose resets the shared MeetingManager first and then flags the flow as quick
        // expose; later steps read this state from the singleton.
        if (fromScreen == QUICK_EXPOSE) {
            MeetingManager.INSTANCE.clearManager();
            MeetingManager.INSTANCE.setQuickExpose(true);
        }

        initActivity();
    }

    /**
     * Shows a progress dialog that initList dismisses. The views are looked up only in initList,
     * after SlideInActivity.onCreate has already set the layout.
     */
    private void initActivity() {
        pbDialog = new DefaultPB(this);
        pbDialog.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                userList = new ArrayList<>();
                userList.addAll(ContactsManager.getAllContacts());

                // Invite mode lists only contacts. Other modes append saved MeetGroups after the
                // contacts, and a null result from ORM.getAll adds nothing.
                if (fromScreen != INVITE_FRIENDS) {
                    ArrayList<BaseModel> groups = (ArrayList<BaseModel>) ORM.getAll(MeetGroup.class);
                    if (groups != null)
                        userList.addAll(groups);
                }

                // Starts empty on each load and is passed to the adapter together with userList.
                selectedList = new ArrayList<>();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so views are touched only after both lists
                // exist.
                initList();
            }
        }.execute(null, null, null);

    }

    private void initList() {
        ListView listView = (ListView) findViewById(R.id.list_view);
        final WhoListAdapter whoListAdapter;
        TAction selectUserAction;

        // In invite mode, tapping a contact sends the SMS invite right away and closes the screen.
        if (fromScreen == INVITE_FRIENDS)
            selectUserAction = new TAction<User>() {
                @Override
                public void execute(User user) {
                    inviteUser(user);
                }
            };

        else
            selectUserAction = new TAction<BaseModel>() {
                @Override
                public void execute(BaseModel baseModel) {
                    // In the other modes only a tapped MeetGroup acts here: it becomes the
                    // meeting's group, the people list is cleared, and the flow continues without
                    // the finish button. Any other model does nothing in this callback.
                    if (baseModel instanceof MeetGroup) {
                        MeetingManager.INSTANCE.setGroup((MeetGroup) baseModel);
                        MeetingManager.INSTANCE.setWho(null);
                        continueWithFinish();
                    }
                }
            };


        // The last Action clears the search box when the adapter calls it, which in turn refilters
        // through the text watcher below.
        whoListAdapter = new WhoListAdapter(this, userList, selectedList, selectUserAction, new Action() {
            @Override
            public void execute() {
                ((EditText) findViewById(R.id.search_field)).setText("");
            }
        });

        listView.setAdapter(whoListAdapter);

        final EditText searchField = (EditText) findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change, whether typed or set in code, refilters the adapter with the
                // whole current text.
                whoListAdapter.filter(s.toString());
            }
        });
        // This runs after the watcher is attached, so it also calls filter("") once and the screen
        // starts with the unfiltered list.
        searchField.setText("");
        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });

        findViewById(R.id.finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalyticsManager.send(LocalyticsManager.CREATE_GROUP_FUNNEL_4);
                LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_3);

                GoogleAnalyticsManager.send(WhoActivity.this, "Add friends", "Create group", "Add_friends_Friends_added");

                // Only a non-empty selection moves on; an empty one shows a toast and leaves the
                // screen open.
                if (whoListAdapter != null && whoListAdapter.getSelectedList() != null && !whoListAdapter.getSelectedList().isEmpty()) {
                    if (whoListAdapter.getSelectedList() != null) {
                        ArrayList<User> users = new ArrayList<>();
                        // Only User entries become the meeting's people, and any group in the
                        // selection is dropped. For example, two contacts plus one group store two
                        // users.
                        for (BaseModel baseModel : whoListAdapter.getSelectedList()) {
                            if (baseModel instanceof User)
                                users.add((User) baseModel);
                        }
                        MeetingManager.INSTANCE.setWho(users);
                    } else {
                        MeetingManager.INSTANCE.setWho(new ArrayList<User>());
                    }
                    // The people just chosen replace a group chosen earlier.
                    MeetingManager.INSTANCE.setGroup(null);

                    // The count includes every selected model, not just users. Two or more open
                    // the group-name screen, and continueWithFinish then waits for its RESULT_OK;
                    // exactly one continues at once.
                    if (whoListAdapter.getSelectedList().size() > 1) {
                        Intent intent = new Intent(WhoActivity.this, SelectGroupNameDialogActivity.class);
                        startActivityForResult(intent, CREATE_NEW_GROUP);
                    } else
                        continueWithFinish();
                } else {
                    Toast.makeText(WhoActivity.this, TorsaraApplication.getContext().getString(R.string.toast_choose_atleast_one_contact), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Closes the dialog shown in initActivity, now that the list and listeners are ready.
        if (pbDialog != null && pbDialog.isShowing()) {
            pbDialog.dismiss();
        }
    }

    /**
     * Ends the flow by mode: quick expose shows its finish dialog, start-chat opens a chat, and
     * MEET or INVITE_FRIENDS simply finish.
     */
    private void continueWithFinish() {
        if (fromScreen == QUICK_EXPOSE) {
            hideKayboard();
            // The dialog appears 500 ms after the keyboard is hidden, and the screen closes only
            // when that dialog is dismissed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocalyticsManager.send(LocalyticsManager.SHARE_LOCATION_FUNNEL_3);
                    QuickExposeFinishDialog quickExposeFinishDialog = new QuickExposeFinishDialog(WhoActivity.this);
                    quickExposeFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    quickExposeFinishDialog.show();
                }
            }, 500);
        } else if (fromScreen == STRAT_CHAT) {
            // view chat
            if (MeetingManager.INSTANCE.getGroup() != null) {
                // A chosen group takes priority over people. In this mode the screen stays open
                // after the chat starts.
                ChatActivity.start(this, new ChatPreview(MeetingManager.INSTANCE.getGroup()));
            } else if (MeetingManager.INSTANCE.getWho() != null && MeetingManager.INSTANCE.getWho().size() > 0) {
                // Only the first user is used, even when several were chosen, and the chat opens
                // only if that user is active.
                User user = MeetingManager.INSTANCE.getWho().get(0);
                if (user.getIsActive())
                    ChatActivity.start(this, new ChatPreview(user));
                else {
                    // not a torsara user
                    Toast.makeText(this, TorsaraApplication.getContext().getString(R.string.toast_error_this_user_is_not_a_torsara_user), Toast.LENGTH_SHORT).show();
                }
            } else {
                // error
                Toast.makeText(this, TorsaraApplication.getContext().getString(R.string.toast_error_this_user_is_not_a_torsara_user), Toast.LENGTH_SHORT).show();
            }
        } else {
            finish();
        }
    }

    private void inviteUser(User user) {
        // The invite text is sent as the SMS body to the tapped contact's number, and this screen
        // closes right after handing off to the SMS app.
        String inviteString = getResources().getString(R.string.app_invitation);

        // The number goes into an smsto: URI with ACTION_SENDTO, so a messaging app handles it.
        Uri smsUri = Uri.parse("smsto:" + user.getNormalaizedNumber());
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        sendIntent.putExtra("sms_body", inviteString);
        startActivity(sendIntent);
        finish();
    }

    @Override
    public String getTopTitle() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_who;
    }

    /**
     * With a null user no result is set, so the caller gets the default RESULT_CANCELED; the
     * screen closes in both cases.
     */
    private void returnWithUser(User user) {
        Intent data = new Intent();
        if (user != null) {
            // Return the given user's id
            data.putExtra(WHO_EXTRA,
                    user.getId());

            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Uses the decor view's window token, so the keyboard hides whichever field has focus.
     */
    public void hideKayboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as backing out of the group-name screen, leaves this screen open
        // with the chosen people already stored in MeetingManager.
        if (requestCode == CREATE_NEW_GROUP && resultCode == RESULT_OK) {

            continueWithFinish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back event is reported after super.onBackPressed has already started finishing the
        // screen.
        GoogleAnalyticsManager.send(this, "Add friends", "Create group", "Add_friends_Back");
    }
}
