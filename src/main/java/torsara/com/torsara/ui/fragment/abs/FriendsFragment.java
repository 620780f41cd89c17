/*
 * Shows the user's chat previews: group and one-to-one conversations first, then stored groups
 * that have no conversation. A one-time tutorial overlay appears on the first load, and a default
 * SharedPreferences flag records that it has been shown. Each resume calls loadMeets, which starts
 * a server refresh of the user's groups into the local database. It then builds the preview list
 * on a background task and binds it to the ListView on the main thread. The search field filters
 * whichever ChatPreviewAdapter is bound, and the list spinner stays visible until the chat service
 * reports a login. A back press is handled here when the tutorial is open or the host is
 * MapNavigationActivity.
 */
package torsara.com.torsara.ui.fragment.abs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.framework.serverapi.group.GroupGet;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.adapters.ChatPreviewAdapter;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class FriendsFragment extends BaseFragment implements BackableFragment {

    /**
     * Default-preferences key whose true value stops the tutorial overlay from being shown again.
     */
    private static final String FRIENDS_TUTORIAL_SHOWED = "friends_tutorial_showed";
    /**
     * Created by the first completed load and reused afterwards; later loads pass new data to
     * loadChats instead of replacing the adapter.
     */
    private ChatPreviewAdapter chatAdapter;
    /**
     * True while the tutorial overlay is visible; tapping the overlay or pressing back clears it.
     */
    private boolean isShowingTutorial = false;
    /**
     * Set once a preview list has been bound; until then chatLogin leaves the spinner alone.
     */
    private boolean firstInitDone = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onLoaded() {
        // The flag is stored before the user dismisses the overlay, so leaving the screen with the
        // overlay open still counts as shown.
        if(!wasTutorialShowed()) {
            isShowingTutorial = true;
            setShowedTutorial(true);
            getView().findViewById(R.id.friends_tutorial_layout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.friends_tutorial_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowingTutorial = false;
                    v.setVisibility(View.GONE);
                }
            });
            // The greeting is personalised only when a current user with a server name exists;
            // otherwise the layout's own text stays.
            if(UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null
                    && UserManager.getInstance().getCurrentUser().getServerName() != null) {
                ((TextView)getView().findViewById(R.id.tut_text_1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey)
                        + UserManager.getInstance().getCurrentUser().getServerName() + ",");
            }
        }
        // Runs on the first start only, because BaseFragment calls onLoaded once, so the listeners
        // are attached a single time.
        initSearchField();
    }

    private void setShowedTutorial(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(FRIENDS_TUTORIAL_SHOWED, b);
        // commit writes synchronously, so the flag is stored by the time this returns.
        edit.commit();
    }

    private boolean wasTutorialShowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        return prefs.getBoolean(FRIENDS_TUTORIAL_SHOWED, false);
    }


    private void initSearchField() {
        EditText searchField = (EditText)getView().findViewById(R.id.search_field);
        GoogleAnalyticsManager.send(getActivity(), "Meets full", "Meets", "Meets_full_Look");
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until a load has bound a ChatPreviewAdapter, typed text is not passed to any
                // filter.
                if(getAdapter() != null) {
                    getAdapter().filter(s.toString());
                }
            }
        });
        getView().findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchField = (EditText)getView().findViewById(R.id.search_field);
                if(searchField != null) {
                    // Clearing the text fires afterTextChanged, which filters with an empty
                    // string.
                    searchField.setText("");
                }
            }
        });
    }

    /**
     * Reads the adapter from the ListView rather than chatAdapter, and returns null when there is
     * no list or its adapter is not a ChatPreviewAdapter.
     */
    private ChatPreviewAdapter getAdapter() {
        ListView listView = (ListView)getView().findViewById(R.id.list_view);
        return (listView != null && listView.getAdapter() != null &&
                listView.getAdapter() instanceof ChatPreviewAdapter) ? (ChatPreviewAdapter) listView.getAdapter() : null;
    }


    public void loadMeets() {
        refreshTorsaraGroups();
        RLog.d("friendsFragment", "loading meets");
        // Uses getView() without a null check, so callers must invoke this while the view exists,
        // as onResume does.
        ListView listView = (ListView)getView().findViewById(R.id.list_view);
        final DefaultPB pb = new DefaultPB(getView().getContext());
        // The blocking dialog appears only while no adapter is bound, which in practice means the
        // first load; later reloads refresh without it.
        if(listView.getAdapter() == null) {
            pb.show();
        }
        new AsyncTask<Void, Void, ArrayList<ChatPreview>>() {
            @Override
            protected ArrayList<ChatPreview> doInBackground(Void... params) {
                List<MeetGroup> allGroups = (List<MeetGroup>) (List) ORM.getAll(MeetGroup.class);
                HashSet<MeetGroup> handledGroups = new HashSet<>();
                ArrayList<ChatPreview> chatPreviews = new ArrayList<>();
                // Conversations are walked in the cache's order, so they come first in the result.
                ArrayList<ChatConversation> chats = (ArrayList) ChatConversationCache.getInstance().getAllObjects();
                for(ChatConversation chat : chats) {
                    if(chat.getGroup() != null) {
                        // indexOf matches by equals, and a match swaps in the stored group
                        // instance so the preview shows the database copy.
                        int groupIndex = allGroups.indexOf(chat.getGroup());
                        if(groupIndex != -1) {
                            chat.setGroup(allGroups.get(groupIndex));
                        }
                        // A group conversation is listed even when its group is not in the
                        // database, and it keeps the conversation's own group object.
                        chatPreviews.add(new ChatPreview(chat.getGroup()));
                        handledGroups.add(chat.getGroup());
                    } else if(chat.getUser() != null) {
                        chatPreviews.add(new ChatPreview(chat.getUser()));
                    }
                }
                // groups without a conversation are listed after the conversations
                for(MeetGroup group : allGroups) {
                    // Example: the cache holds a conversation for group A and one for user U, and
                    // the database holds groups A and B; the result is A, U, B.
                    if(!handledGroups.contains(group)) {
                        chatPreviews.add(new ChatPreview(group));
                    }
                }
                return chatPreviews;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatPreview> chatPreviews) {
                // Dismissed before the view check, so the dialog closes even when the fragment's
                // view is gone.
                pb.dismiss();
                // The screen was left meanwhile; the next resume loads again.
                if(getView() == null) {
                    return;
                }
                ListView listView = (ListView)getView().findViewById(R.id.list_view);
                // The first result creates and binds the adapter; later results reuse it, which
                // keeps the same instance for getAdapter and filtering.
                if(chatAdapter == null) {
                    chatAdapter = new ChatPreviewAdapter(getView().getContext(), chatPreviews);
                    listView.setAdapter(chatAdapter);
                } else {
                    chatAdapter.loadChats(chatPreviews);
                }
                // With no previews the empty view is shown, and tapping it opens
                // CreateMeetActivity.
                listView.setEmptyView(getView().findViewById(R.id.empty_view));
                getView().findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), CreateMeetActivity.class));
                    }
                });
                firstInitDone = true;
                // The spinner hides here only if the chat service is already logged in; otherwise
                // it waits for chatLogin.
                if(QuickBloxManager.getInstance().isLoggedIn()) {
                    getView().findViewById(R.id.list_view_pb).setVisibility(View.GONE);
                }
                // Lets the host activity update its counter after every completed load.
                if(getActivity() instanceof MapNavigationActivity) {
                    ((MapNavigationActivity)getActivity()).reloadCounter();
                }
            }
        }.execute(null, null, null);
    }

    private void createTest() {
    }

    @Override
    public boolean allowBackPressed() {
        // Both handled cases return false, so the host skips its usual back handling; only a
        // closed tutorial on another host returns true.
        if(isShowingTutorial) {
            getView().findViewById(R.id.friends_tutorial_layout).setVisibility(View.GONE);
            isShowingTutorial = false;
            return false;
        } else if(getActivity() instanceof MapNavigationActivity){
            ((MapNavigationActivity) getActivity()).refreshMeetings();
            ((MapNavigationActivity)getActivity()).switchToMap();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so returning to the screen shows current conversations and
        // groups.
        loadMeets();
        if(getView() != null) {
            // The spinner is shown and then hidden at once when logged in, so it stays visible
            // only while the chat service is not logged in.
            getView().findViewById(R.id.list_view_pb).setVisibility(View.VISIBLE);
            if(QuickBloxManager.getInstance().isLoggedIn()) {
                getView().findViewById(R.id.list_view_pb).setVisibility(View.GONE);
            }
        }
    }

    public void chatLogin() {
        // Before the first list is bound, this does nothing; onPostExecute then hides the spinner
        // itself if the login has completed by that time.
        if(firstInitDone && getView() != null) {
            getView().findViewById(R.id.list_view_pb).setVisibility(View.GONE);
        }
    }

    private void refreshTorsaraGroups() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Runs only for a current user with an id, and saves that user before fetching
                // their groups.
                if(UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getId() != null) {
                    UserManager.getInstance().getCurrentUser().save();
                    // On success every returned group is stored with its members; the failure
                    // callback does nothing.
                    new GroupGet(TorsaraApplication.getContext()).getAll(UserManager.getInstance().getCurrentUser().getId(), new TAction<ArrayList<MeetGroup>>() {
                        @Override
                        public void execute(ArrayList<MeetGroup> meetGroups) {
                            for(MeetGroup group : meetGroups) {
                                for(User user : group.getMembers()) {
                                    // keep locally cached fields of members already stored
                                    User cachedUser = (User) ORM.getById(User.class, user.getId());
                                    // Copies locally kept fields onto the fresh server member
                                    // before saving. Example: a stored member with the history
                                    // flag set and name "Ann" keeps both, even if the server copy
                                    // lacks them.
                                    if(cachedUser != null && cachedUser.isCachedToHistory() != null) {
                                        user.setIsCachedToHistory(cachedUser.isCachedToHistory());
                                    }
                                    if(cachedUser != null && cachedUser.getServerName() != null && !cachedUser.getServerName().isEmpty()) {
                                        user.setServerName(cachedUser.getServerName());
                                    }
                                    user.save();
                                }
                                // Each group is saved after its members have been stored.
                                group.save();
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
            protected void onPostExecute(Void aVoid) {
            }
        }.execute(null, null, null);
    }
}
