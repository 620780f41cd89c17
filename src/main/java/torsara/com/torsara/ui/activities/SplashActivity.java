/*
 * Decides where the app goes after launch and preloads data for a signed-in user. First it starts
 * push registration and checks a stored contacts-permission flag. If the flag is not set, a
 * contact-list dialog is shown, and the splash continues only when that dialog is dismissed. A
 * user with no in-app token is sent to the access-request screen. Otherwise the user's profile is
 * fetched, and loading starts once a location provider exists. Loading runs contact sync and group
 * sync in the background alongside a meetings request. The meetings result, whether success or
 * failure, opens the map screen and closes the splash.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.gcm.GCMController;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupGet;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.framework.serverapi.user.ContactsGetAll;
import torsara.com.torsara.framework.serverapi.user.UserGet;
import torsara.com.torsara.ui.dialog.ContactListDialog;
import torsara.com.torsara.ui.dialog.LocationDialog;

public class SplashActivity extends Activity {

    /**
     * Created lazily on the UI thread by hasProvider and kept, so a later provider check can
     * dismiss it and onResume can tell that it is still showing.
     */
    private LocationDialog locationDialog;
    /**
     * Set when loadData first runs. onResume retries only while this is true, so resuming before
     * the user is known never starts loading.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push registration starts before any routing decision, so it runs for new and signed-in
        // users alike.
        GCMController.registerInBackground(this);

        setContentView(R.layout.activity_splash);

        // When the flag is missing or false, the splash waits for the dialog's dismissal, whatever
        // the user chose in it, before routing.
        boolean allow = isContactsAllow();
        if (!allow) {
            ContactListDialog contactListDialog = new ContactListDialog(this);
            contactListDialog.show();
            contactListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    continueWithSplash();
                }
            });
        }else{
            continueWithSplash();
        }

    }

    /**
     * Reads the default shared preferences through the application context. The result is false
     * when the key was never written.
     */
    private boolean isContactsAllow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        return prefs.getBoolean("allow_contact_list", false);
    }

    private void continueWithSplash() {
        ChatConversationCache.getInstance().init();
        // A missing manager, or a null or empty token, counts as not signed in. In that case the
        // first registration funnel step is recorded and the access-request screen replaces the
        // splash.
        if(UserManager.getInstance() == null || UserManager.getInstance().getInAppToken() == null || UserManager.getInstance().getInAppToken().isEmpty()){
            LocalyticsManager.send(LocalyticsManager.REGISTRATION_FUNNEL_1);
            Intent intent = new Intent(this, RequestAccessActivity.class);
            startActivity(intent);

            finish();
        }else{
            // When refreshCurrentUser returns true, the profile fetch is not awaited and loading
            // starts at once. Otherwise loading starts only from the fetch's success callback, so
            // a failed fetch leaves the splash on screen with an error toast.
            if(UserManager.getInstance().refreshCurrentUser()){
                // Created on the main thread inside onCreate's call chain, so the toasts, dialogs
                // and navigation that callbacks post through it run on the UI thread.
                final Handler handler = new Handler();
                new UserGet(this).getMe(new Action() {
                    @Override
                    public void execute() {

                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SplashActivity.this, "error", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                loadData(handler);
            }else{
                final Handler handler = new Handler();
                new UserGet(this).getMe(new Action() {
                    @Override
                    public void execute() {
                        loadData(handler);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SplashActivity.this, "error", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Marks loading as attempted, then starts the three loads only when a location provider is
     * available. Without a provider, nothing loads until onResume calls this again.
     */
    private void loadData(Handler handler) {
        isLoading = true;
        if(hasProvider(handler)){
            refreshTorsaraUsers();
            refreshTorsaraGroups();
            loadMeetings(handler);
        }
    }

    /**
     * Returns whether a provider exists. As a side effect, it posts either the dismissal of a
     * showing location dialog or the showing of one. All UI work goes through the handler, so this
     * can be called from a callback thread.
     */
    private boolean hasProvider(Handler handler) {
        if(LocManager.getInstance().hasProvider()){
            if(locationDialog != null && locationDialog.isShowing()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationDialog.dismiss();
                    }
                });
            }
            return true;
        }else{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is created once and reused, and it is shown only if hidden, so
                    // repeated failed checks do not stack dialogs.
                    if(locationDialog == null) locationDialog = new LocationDialog(SplashActivity.this);
                    if (!locationDialog.isShowing()) {
                        locationDialog.show();
                    }
                }
            });
            return false;
        }
    }

    /**
     * Builds a map from each normalized phone number to its contact id and sends it to the server.
     * On success, local contacts are refreshed again. The contact queries run inside an AsyncTask
     * because content-provider reads block.
     */
    private void refreshTorsaraUsers() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... voids) {
                ContactsManager.refreshAllContacts();
                // Keyed by number, so a number shared by two contacts keeps the id of whichever
                // contact was read last.
                HashMap<String, Long> contactsWithId = new HashMap<>();
                String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
                // The single "1" restricts the query to contacts with at least one phone number.
                // Unlike the verification screen's query, it does not filter by visible group.
                String[] Args = new String[]{"1"};
                String[] projection = new String[]{ContactsContract.Contacts._ID};
                Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, Args, null);
                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    getContactNumbers(id, contactsWithId);
                }
                cur.close();
                new ContactsGetAll(TorsaraApplication.getContext()).getAll(contactsWithId, new Action() {
                    @Override
                    public void execute() {
                        ContactsManager.refreshAllContacts();
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {

                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {}
        }.execute(null, null, null);
    }

    /**
     * Does nothing unless the current user exists and has an id. The server's failure callback is
     * empty, so a failed fetch leaves the stored groups as they were.
     */
    private void refreshTorsaraGroups() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if(UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getId() != null) {
                    UserManager.getInstance().getCurrentUser().save();
                    // Server groups replace local rows, so local-only member fields (history flag,
                    // non-empty server name, contact link) are copied onto each member, and onto
                    // the creator saved with the group, before it is saved.
                    new GroupGet(TorsaraApplication.getContext()).getAll(UserManager.getInstance().getCurrentUser().getId(), new TAction<ArrayList<MeetGroup>>() {
                        @Override
                        public void execute(ArrayList<MeetGroup> meetGroups) {
                            for (MeetGroup meetGroup : meetGroups) {
                                ArrayList<User> users = new ArrayList<>(meetGroup.getMembers());
                                // The copied list gets the creator added so the creator receives
                                // the same merge, while the group's own member list is left
                                // unchanged.
                                if (meetGroup.getCreator() != null) users.add(meetGroup.getCreator());
                                for (User user : users) {
                                    // A null result means the user has no local row yet, so they
                                    // are saved exactly as the server sent them.
                                    User tempUser = (User) ORM.getById(User.class, user.getId());
                                    if(tempUser != null && tempUser.isCachedToHistory() != null) user.setIsCachedToHistory(tempUser.isCachedToHistory());

                                    if(tempUser != null && tempUser.getServerName() != null && !tempUser.getServerName().isEmpty()) user.setServerName(tempUser.getServerName());

                                    // Unlike the two fields above, the contact link is copied
                                    // whenever a local row exists, even if its value is null.
                                    if(tempUser != null) user.setLocalContactId(tempUser.getLocalContactId());

                                    user.save();
                                }
                                // The group is saved after all its members, creator included.
                                meetGroup.save();
                            }
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String s) {

                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {}
        }.execute(null, null, null);
    }

    /**
     * On success, a non-null list replaces the current meetings and a null list keeps them. Either
     * way, the map screen is opened on the UI thread and the splash finishes.
     */
    private void loadMeetings(final Handler handler) {
        new ServiceGetMeetings(this).getAll(false, new TAction<ArrayList<Meeting>>() {
            @Override
            public void execute(ArrayList<Meeting> meetings) {
                if(meetings != null) MeetingManager.INSTANCE.setCurrentMeetings(meetings);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MapNavigationActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                // A failed request also leaves the current meetings unchanged and opens the map.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, MapNavigationActivity.class));
                        finish();
                    }
                });
            }
        });

    }

    /**
     * Adds every normalized number of one contact to the map under that contact's id, overwriting
     * any earlier id for the same number. The id is concatenated into the selection string rather
     * than bound as an argument. A row without a normalized number is stored under the null key.
     */
    public void getContactNumbers(long id, HashMap<String, Long> contactsWithId){
        String[] projection = { ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER };
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
        while (phones.moveToNext()) {
            contactsWithId.put(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)), id);
        }
        phones.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries only after a first load attempt, and only while the location dialog shows that
        // the last check found no provider. If a provider is on when the user comes back,
        // hasProvider dismisses the dialog and the loads start.
        if(isLoading && locationDialog != null && locationDialog.isShowing()){
            loadData(new Handler());
        }
    }
}
