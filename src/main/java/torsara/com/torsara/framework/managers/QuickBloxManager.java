/*
 * Connects the app to QuickBlox chat, syncs dialogs and messages into the local conversation
 * cache, sends outgoing messages and routes incoming ones, all through one shared instance.
 * initApi configures the SDK. initChatSystem then starts a chain in which each step runs in the
 * previous step's callback: session, user sign-in, chat login, then onChatDidLoging. That last
 * step fetches dialogs and their messages, either all of them or only those since the last stored
 * refresh time, and then notifies ChatListener objects. State shared between calls lives in static
 * fields, in ChatHolder's statics and in default SharedPreferences keys for credentials, the last
 * refresh time, the first-message flag and per-dialog timestamps. Stream-to-file helpers at the
 * end copy downloads into cache or external storage.
 */
package torsara.com.torsara.framework.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.FileHelper;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.UserDialogMap;
import torsara.com.torsara.framework.serverapi.group.GroupGet;

import org.jivesoftware.smack.SmackException;

/**
 * Wraps QuickBlox session, sign-in, chat login, dialog and message sync, sending and
 * incoming-message routing behind one shared instance. Listener callbacks may arrive on the
 * handler thread or on the thread of the SDK's callback.
 */
public class QuickBloxManager {


    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static QuickBloxManager instance = null;
    /**
     * Static, so it is shared by all users of the class. It becomes true only inside the
     * dialog-fetch callbacks and false in logout, and initChatSystem skips the whole login chain
     * while it is true.
     */
    private static boolean isLoggedIn = false;
    /**
     * While true, the next onChatDidLoging takes the full-fetch branch whatever the cache holds,
     * and that branch sets it back to false.
     */
    public boolean isFirstSignIn = false;

    private Date lastMessage;


    /**
     Extras for xmpp credentials
     */
    private final String XMPP_ID_EXTRA = "xmpp_id";
    /**
     * Keys in the default SharedPreferences: setCurrentQBUser writes the three credential keys and
     * getCurrentQBUser reads them back.
     */
    private final String XMPP_USERNAME_EXTRA = "xmpp_user_name";
    private final String XMPP_PASSWORD_EXTRA = "xmpp_password";
    /**
     * Holds comma-joined "dialogId_millis" pairs that updateTimeStampForDialog rewrites in full on
     * each call.
     */
    private final String XMPP_TIMESTAMP_DATA_EXTRA = "xmpp_timestamp_data_extra_prefix";

    /**
     * Cached credentials. getCurrentQBUser fills them from preferences on first use, and
     * setCurrentQBUser replaces them.
     */
    private QBUser sender = null;

    /**
     * Incoming messages listener
     */
    private QBMessageListener incomingMessageListener = null;

    /**
     * Listeners towards this manager
     */
    private LinkedHashSet<ChatListener> chatListeners;

    /**
     * Empties the set but keeps it non-null. Later dialog callbacks still subscribe to push and
     * register the message listener, which they skip only when the set is null.
     */
    public void removeAllUpdates(){
        if ( chatListeners != null ) {
            chatListeners.clear();
        }
    }

    public static class MessageFileBundle {
        public MessageFileBundle(String path, ChatMessage.AttachmentType type) {
            this.filePath = path;
            this.type = type;
        }

        String filePath;
        ChatMessage.AttachmentType type;

        public String getFilePath() {
            return filePath;
        }

        public ChatMessage.AttachmentType getType() {
            return type;
        }


    }

    /**
     * Static state read while sending. sendToUser sends one copy of a message per entry in the
     * user-dialog list, and adds the current group id, when set, as the group_id property.
     */
    public static class ChatHolder {

        public static Long getCurrentGroupId() {
            return currentGroupId;
        }

        public static void setCurrentGroupId(Long currentGroupId) {
            ChatHolder.currentGroupId = currentGroupId;
        }

        /**
         * Null means the outgoing messages carry no group_id property and are treated as private
         * by receivers.
         */
        private static Long currentGroupId = null;
        private static List<UserDialogMap> userDialogMaps = new ArrayList<>();

        /**
         * Never returns null: a null stored through the setter is replaced by a new empty list on
         * the next read. The setter keeps the caller's list object itself, so the caller's later
         * changes show up here.
         */
        public static List<UserDialogMap> getUserDialogMaps() {
            if ( userDialogMaps == null ) {
                userDialogMaps = new ArrayList<>();
            }
            return userDialogMaps;
        }

        public static void setUserDialogMaps(List<UserDialogMap> userDialogMaps) {
            ChatHolder.userDialogMaps = userDialogMaps;
        }

        /**
         * Only the first two occupants are looked at. With occupants [5, 9] and current user 9 the
         * result is 5. With current user 5 it is 9. With fewer than two occupants it is null.
         */
        public static Integer getOpponentByDialog(QBDialog dialog){
            List<Integer> occupants = dialog.getOccupants();
            Integer id = null;
            if ( occupants.size() > 1 ){
                id = occupants.get(1);
                if ( id.equals(UserManager.getInstance().getCurrentUser().getXmppId()) ){
                    id = occupants.get(0);
                }
            }
            return id;
        }
    }

    public boolean isLoggedIn(){
        return isLoggedIn;
    }

    /**
     * True until the first onChatDidLoging has posted its fetch. Until then an empty conversation
     * cache forces a full fetch. Afterwards every login is incremental unless isFirstSignIn is
     * set.
     */
    private boolean shouldSyncMessagesAfterLogin = true;

    public static QuickBloxManager getInstance(){
        if (instance == null){
            instance = new QuickBloxManager();
        }

        return instance;
    }

    private QuickBloxManager(){}

    /**
     * Must run before any session is created, since it puts the application id, key and secret
     * into QBSettings.
     */
    public void initApi() {
        initByEnv();
    }

    /**
     * The handler is passed down the whole chain and is later used to deliver listener callbacks
     * and to run the dialog fetch.
     */
    public void initChatSystem(final Handler handler){
        if (!isLoggedIn) {
            createSession(handler);
        }
    }

    public LinkedHashSet<ChatListener> getChatListeners() {
        return chatListeners;
    }

    /**
     * The set keeps insertion order, so listeners are notified in the order they were added. It is
     * created on the first add, and adding the same instance twice stores it once.
     */
    public void addChatListener(ChatListener chatListener){
        if ( chatListeners == null ){
            chatListeners = new LinkedHashSet<>();
        }

        for ( ChatListener c : chatListeners ) {
            if ( c.getClass().equals(chatListener) ){
                chatListeners.remove(c);
            }
        }

        chatListeners.add(chatListener);
    }

    /**
     * Null arguments and a never-created set are ignored.
     */
    public void removeChatListener(ChatListener chatListener){
        if ( chatListener != null && chatListeners != null ) {
            chatListeners.remove(chatListener);
        }
    }

    /**
     * On failure the error is only logged and the chain stops. isLoggedIn stays false, so a later
     * initChatSystem tries again from the session step.
     */
    public void createSession(final Handler handler){
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                RLog.d("AAAA", "SSS " + session.getUserId());
                loginToSystem(handler);
            }

            @Override
            public void onError(List<String> strings) {
                if (strings != null){
                    RLog.d("QuickBlox", strings.toString());
                }
            }
        });
    }

    /**
     * Uses the cached user or the credentials in preferences. A failed sign-in is logged and the
     * chain ends there, without chat login or sync.
     */
    private void loginToSystem(final Handler handler){
        if (sender == null){
            sender = getCurrentQBUser();
        }

        if (sender != null) {
            QBUsers.signIn(sender, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    loginToChatSystem(handler);
                }

                @Override
                public void onError(List<String> strings) {
                    RLog.d("QuickBlox", "LOG IN ERROR");
                }
            });
        }
    }

    /**
     * Logs into chat as the stored user. The init guard is needed because logout's success path
     * destroys the chat service.
     */
    private void loginToChatSystem(final Handler handler){
        if( !QBChatService.isInitialized()) {
            QBChatService.init(TorsaraApplication.getContext());
        }
        
        
        QBChatService.getInstance().login(getCurrentQBUser(), new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // Both success overloads do the same thing: start the sync, then begin automatic
                // presence sending. If the service reports not logged in, the presence step fails
                // and its error is printed.
                onChatDidLoging(handler);
                try {
                    QBChatService.getInstance().startAutoSendPresence(60);
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                onChatDidLoging(handler);
                try {
                    QBChatService.getInstance().startAutoSendPresence(60);
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(List<String> strings) {
                RLog.d("QuickBlox", "LOG IN ERROR " + strings);

                // The sync is started even when chat login fails, so dialog fetching and listener
                // callbacks can still run over the REST session.
                onChatDidLoging(handler);
            }
        });
    }

    public void onChatDidLoging(final Handler handler){

        // Called from the login chain but public as well, so it ensures the chat service exists
        // before it registers listeners or managers.
        if (!QBChatService.isInitialized()) {
            QBChatService.init(TorsaraApplication.getContext());
        }

        final QBRequestGetBuilder requestBuilder;

        // && binds tighter than ||, so this reads: not first sign-in AND (cache non-empty OR
        // sync-after-login already done). On the first login with an empty cache and the flag
        // true, the full branch runs. Every later login is incremental, even with an empty cache.
        if ( !isFirstSignIn && ( ChatConversationCache.getInstance().getAllObjects() != null
                && ChatConversationCache.getInstance().getAllObjects().size() != 0 || !shouldSyncMessagesAfterLogin) ) {

            requestBuilder = new QBRequestGetBuilder();

            // Read before setLastRefreshDate overwrites it, so this sync covers the time since the
            // previous one.
            final long lastRefresh = getLastRefreshDate();

            setLastRefreshDate();

            // Turns milliseconds into seconds and goes back 300 seconds more, so messages near the
            // boundary are fetched again. With lastRefresh 2,000,000 ms the bound is 2,000 − 300 =
            // 1,700. With nothing stored it is 0/1000 − 300 = −300, so every message passes.
            requestBuilder.gte("date_sent", lastRefresh / 1000 - 300);

            // The same builder serves the dialog list and every dialog's message fetch, so both
            // are filtered by date_sent and capped by this page limit.
            requestBuilder.setPagesLimit(100);

            final QBEntityCallbackImpl<ArrayList<QBDialog>> callback = new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
                @Override
                public void onSuccess(ArrayList<QBDialog> qbDialogs, Bundle bundle) {

                    // onChatLogin, the push subscription and the message-listener registration all
                    // happen only when a listener set exists. isLoggedIn also becomes true only on
                    // this path.
                    if (chatListeners != null) {
                        isLoggedIn = true;
                        for (ChatListener chatListener : chatListeners) {
                            chatListener.onChatLogin();
                        }

                        subscriveToPushNotifications();
                        registerChatMessageListener(handler);
                    }

                    // With no dialogs, onFetchOldMessages is called straight on the SDK callback
                    // thread, not posted through the handler as in the per-dialog case.
                    if ( qbDialogs.size() == 0 ) {
                        if (chatListeners != null) {
                            isLoggedIn = true;
                            for (ChatListener chatListener : chatListeners) {
                                chatListener.onFetchOldMessages();
                            }
                        }
                    }
                    else {

                        // An atomic counter lets the anonymous callbacks and threads change the
                        // count. It rises by one per dialog requested. It falls once per dialog,
                        // when its thread finishes or its fetch fails. onFetchOldMessages fires
                        // only when it lands exactly on zero.
                        final AtomicInteger procCounter = new AtomicInteger();

                        for (final QBDialog qbDialog : qbDialogs) {

                            procCounter.incrementAndGet();
                            RLog.d("AAA", "asasdasd" + qbDialogs.size());
                            QBChatService.getDialogMessages(qbDialog, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
                                @Override
                                public void onSuccess(final ArrayList<QBChatMessage> qbChatMessages, Bundle bundle) {

                                    // Message conversion and conversation refresh run on a new
                                    // thread so the SDK callback returns at once. Listeners
                                    // reached from here are called through the handler.
                                    Thread thr = new Thread(){
                                        public void run(){

                                            // Collects chat ids in a set, so each conversation is
                                            // refreshed once even when many messages belong to it.
                                            HashSet<Long> refreshChats = new HashSet<>();
                                            for (QBChatMessage qbChatMessage : qbChatMessages) {

                                                ChatMessage chatMessage = null;

                                                if (qbChatMessage.getBody().equals("asdzxc") ) {
                                                    RLog.d("test", "test");

                                                }

                                                if (qbChatMessage.getBody().equals("cxzdsa") ) {
                                                    RLog.d("test", "test");

                                                }

                                                // Group messages carry their group id as a string
                                                // property. If it does not parse as a long, the
                                                // message is skipped.
                                                if (qbChatMessage.getProperties() != null && qbChatMessage.getProperties().containsKey("group_id")) {
                                                    String groupIdStr = qbChatMessage.getProperties().get("group_id");
                                                    Long groupId = null;

                                                    try {
                                                        groupId = Long.valueOf(groupIdStr);
                                                    } catch (Exception ignored) {
                                                    }


                                                    if (groupId != null) {
                                                        chatMessage = ChatMessage.createMessageOnReceive(qbDialog, qbChatMessage, groupId);
                                                        if ( chatMessage == null ) {
                                                            continue;
                                                        }
                                                        refreshChats.add(chatMessage.getChatId());
                                                    }
                                                } else {
                                                    // Messages without a group_id property are converted
                                                    // as private messages of this dialog. Null results
                                                    // are left out of the refresh set.
                                                    chatMessage = ChatMessage.createMessageOnReceive(qbDialog, qbChatMessage);
                                                    if ( chatMessage == null ) {
                                                        continue;
                                                    }
                                                    refreshChats.add(chatMessage.getChatId());
                                                }
                                                if (chatMessage != null) {
                                                    RLog.d("AAAA", chatMessage.toString());
                                                }
                                            }

                                            // Looks up each chat id through getByOpponentId. Ids
                                            // with no cached conversation are skipped, and only
                                            // existing conversations reload their messages.
                                            for ( Long id : refreshChats ) {
                                                ChatConversation chatConversation = ChatConversationCache.getInstance().getByOpponentId(id);
                                                if ( chatConversation != null ) {
                                                    chatConversation.refreshMessages();
                                                    chatConversation.getChatMessages();
                                                    RLog.d("test", "test");
                                                }
                                            }

                                            // Decrements only after the refreshes, so
                                            // onFetchOldMessages is posted after this dialog's
                                            // conversations have been updated.
                                            if (procCounter.decrementAndGet() == 0 && chatListeners != null) {
                                                isLoggedIn = true;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        for (ChatListener chatListener : chatListeners) {
                                                            chatListener.onFetchOldMessages();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    };

                                    thr.start();

                                }

                                @Override
                                public void onError(List<String> strings) {
                                    RLog.d( "BLA", "B:A" + strings );
                                    RLog.d( "BLA", "B:A" );

                                    // A dialog whose messages can't be fetched is done as well.
                                    if (procCounter.decrementAndGet() == 0 && chatListeners != null) {
                                        isLoggedIn = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ChatListener chatListener : chatListeners) {
                                                    chatListener.onFetchOldMessages();
                                                }
                                            }
                                        });
                                    }
                                }
                            } );
                        }
                    }
                }

                @Override
                public void onError(List<String> strings) {
                    RLog.d( "BLA", "B:A" + strings );
                    RLog.d( "BLA", "B:A" );
                }
            };

            try {
                // getChatDialogs runs on the handler's thread. If posting throws, for example with
                // a null handler, the exception is logged and no fetch happens.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RLog.d( "AAA", "AASDAD" );
                        RLog.d( "AAA", "PING" );
                        QBChatService.getChatDialogs(null, requestBuilder, callback);
                        RLog.d( "AAA", "PONG" );
                    }
                });
            }
            catch ( Exception ex ) {
                RLog.d( "BLA", "--- > " + ex.getMessage() );
                RLog.d( "BLA", "--- > " );
            }

            // Cleared even if posting failed, so later logins are incremental unless isFirstSignIn
            // is set again.
            shouldSyncMessagesAfterLogin = false;
        }
        else {
            // The full branch uses up the first-sign-in flag, so the next login can take the
            // incremental path.
            isFirstSignIn = false;

            // Stores now before fetching, so the next incremental sync starts from this moment
            // minus 300 seconds.
            setLastRefreshDate();
            requestBuilder = new QBRequestGetBuilder();
            requestBuilder.setPagesLimit(100);
            // No date filter here: dialogs and their messages come newest first, up to 100 per
            // page.
            requestBuilder.sortDesc("date_sent");

            final QBEntityCallbackImpl<ArrayList<QBDialog>> callback = new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
                @Override
                public void onSuccess(ArrayList<QBDialog> qbDialogs, Bundle bundle) {

                    if (chatListeners != null) {
                        isLoggedIn = true;
                        for (ChatListener chatListener : chatListeners) {
                            chatListener.onChatLogin();
                        }

                        subscriveToPushNotifications();
                        registerChatMessageListener(handler);
                    }

                    if ( qbDialogs.size() == 0 ) {
                        if (chatListeners != null) {
                            isLoggedIn = true;
                            for (ChatListener chatListener : chatListeners) {
                                chatListener.onFetchOldMessages();
                            }
                        }
                    }
                    else {

                        final AtomicInteger procCounter = new AtomicInteger();

                        for (final QBDialog qbDialog : qbDialogs) {

                            procCounter.incrementAndGet();
                            RLog.d("aaaaaaa", String.valueOf(qbDialogs.size()));
                            QBChatService.getDialogMessages(qbDialog, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
                                @Override
                                public void onSuccess(final ArrayList<QBChatMessage> qbChatMessages, Bundle bundle) {

                                    Thread thr = new Thread(){
                                        public void run(){

                                            HashSet<Long> refreshChats = new HashSet<>();

                                            RLog.d("qqqqqqq", String.valueOf(qbChatMessages.size()));
                                            for (QBChatMessage qbChatMessage : qbChatMessages) {

                                                ChatMessage chatMessage = null;

                                                // Same parsing as the incremental branch, but
                                                // conversion uses the overloads that take a trailing
                                                // true argument.
                                                if (qbChatMessage.getProperties() != null && qbChatMessage.getProperties().containsKey("group_id")) {
                                                    String groupIdStr = qbChatMessage.getProperties().get("group_id");
                                                    Long groupId = null;

                                                    try {
                                                        groupId = Long.valueOf(groupIdStr);
                                                    } catch (Exception ignored) {
                                                    }


                                                    if (groupId != null) {
                                                        chatMessage = ChatMessage.createMessageOnReceive(qbDialog, qbChatMessage, groupId, true);

                                                        if ( chatMessage == null ) {
                                                            continue;
                                                        }
                                                        refreshChats.add(chatMessage.getChatId());
                                                    }

                                                } else {
                                                    chatMessage = ChatMessage.createMessageOnReceive(qbDialog, qbChatMessage, true);
                                                    if ( chatMessage == null ) {
                                                        continue;
                                                    }
                                                    refreshChats.add(chatMessage.getChatId());

                                                }
                                                if (chatMessage != null) {
                                                    RLog.d("AAAA", chatMessage.toString());
                                                }
                                            }

                                            for ( Long id : refreshChats ) {
                                                ChatConversation chatConversation = ChatConversationCache.getInstance().getByOpponentId(id);
                                                if ( chatConversation != null ) {
                                                    // Only conversations with no loaded messages reload.
                                                    // Those already holding messages are left untouched
                                                    // in this branch.
                                                    if (!chatConversation.hasChatMessages()) {
                                                        chatConversation.refreshMessages();
                                                        chatConversation.getChatMessages();
                                                        RLog.d("test", "test");
                                                    }
                                                }
                                            }

                                            if (procCounter.decrementAndGet() == 0 && chatListeners != null) {
                                                isLoggedIn = true;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        for (ChatListener chatListener : chatListeners) {
                                                            chatListener.onFetchOldMessages();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    };

                                    thr.start();



                                }

                                @Override
                                public void onError(List<String> strings) {
                                    RLog.d( "BLA", "B:A" + strings );
                                    RLog.d( "BLA", "B:A" );

                                    // A dialog whose messages can't be fetched is done as well.
                                    if (procCounter.decrementAndGet() == 0 && chatListeners != null) {
                                        isLoggedIn = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ChatListener chatListener : chatListeners) {
                                                    chatListener.onFetchOldMessages();
                                                }
                                            }
                                        });
                                    }
                                }
                            } );
                        }
                    }
                }

                @Override
                public void onError(List<String> strings) {
                    RLog.d( "BLA", "B:A" + strings );
                    RLog.d( "BLA", "B:A" );
                }
            };

            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RLog.d( "AAA", "AASDAD" );
                        RLog.d( "AAA", "PING" );
                        QBChatService.getChatDialogs(null, requestBuilder, callback);
                        RLog.d( "AAA", "PONG" );
                    }
                });
            }
            catch ( Exception ex ) {
                RLog.d( "BLA", "--- > " + ex.getMessage() );
                RLog.d( "BLA", "--- > " );
            }

            shouldSyncMessagesAfterLogin = false;
        }
    }



    /**
     * Milliseconds since the epoch when the last sync started, or 0 if none was ever recorded.
     */
    private long getLastRefreshDate(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());

        return prefs.getLong("last_update", 0);
    }

    private void setLastRefreshDate(){

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        // commit writes synchronously, so the new value is stored before the fetch is posted.
        prefs.edit().putLong("last_update",new Date().getTime()).commit();

    }

    public void logout(){


        // If the chat service was never initialized, nothing happens and isLoggedIn keeps its
        // value.
        if ( QBChatService.isInitialized() ) {
            boolean wasLoggedIn = QBChatService.getInstance().isLoggedIn();

            // When chat is not logged in, only the local flag is cleared.
            if ( !wasLoggedIn ) {
                isLoggedIn = false;
                return;
            }

            QBChatService.getInstance().logout(new QBEntityCallbackImpl() {
                @Override
                public void onSuccess() {
                    QBChatService.getInstance().destroy();
                }

                @Override
                public void onError(List list) {

                }
            });
            // Cleared at once, without waiting for the asynchronous logout. The service is
            // destroyed only if that logout succeeds.
            isLoggedIn = false;

        }
    }

    public void endSession() {
        // If deleteSession throws, the exception is printed and presence sending is not stopped.
        try {
            QBAuth.deleteSession();
            QBChatService.getInstance().stopAutoSendPresence();
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message to a user with opponent user id
     */
    public void startChatWithUserAndSendMessage(final Integer opponentId, final QBChatMessage qbMessage){
        // The dialog passed to the callback is not examined, so the send is tried even when
        // initDialog reports an error with null. If there is no private chat manager, initDialog
        // never calls back and nothing is sent.
        if (!QBChatService.isInitialized()) {
            QBChatService.init(TorsaraApplication.getContext());
        }
        initDialog(opponentId, new TAction<QBDialog>() {
            @Override
            public void execute(QBDialog result) {


                // Registers the incoming listener on first use. The new Handler binds to the
                // looper of the thread running this callback, so incoming messages found through
                // it are handled there.
                if ( incomingMessageListener == null ) {
                    registerChatMessageListener(new Handler());
                }
                final QBMessageListener messageListener = incomingMessageListener;

                RLog.d( "CHAT_CHAT", " init chat for " + opponentId );
                if ( QBChatService.getInstance().getPrivateChatManager() != null ) {
                    // Reuses an existing private chat with this opponent. Otherwise it creates one
                    // that delivers replies to the shared incoming listener.
                    QBPrivateChat chat = QBChatService.getInstance().getPrivateChatManager().getChat(opponentId);

                    // Create the chat if none exists yet
                    if (chat == null) {
                        chat = QBChatService.getInstance().getPrivateChatManager().createChat(opponentId, messageListener);
                    }
                    try {
                        // A failed send is only logged, and the caller is not told.
                        chat.sendMessage(qbMessage);
                        RLog.d( "CHAT_CHAT", "MEssage sent" );
                    }
                    catch ( Exception ex ) {
                        RLog.d( "CHAT_CHAT", " Error Sending message " + ex.getMessage() );
                    }
                }
            }
        });

    }

    /**
     * Stores the message locally before sending. It then sends once per entry in ChatHolder's
     * recipient list, each time a copy of the given QBChatMessage (same id) with that entry's
     * dialog, recipient and body. With an empty list nothing is sent and no analytics event fires.
     */
    public void sendToUser(final ChatMessage chatMessage,
                           final QBChatMessage qbMessageToCopy, final ChatConversation conversation,
                           final MessageFileBundle messageFileBundle,
                           Action loadChats) {

        // Before the conversation cache is initialized, the message goes straight into the given
        // conversation. Afterwards it is found by chat id: added if the conversation's messages
        // are loaded, otherwise the conversation reloads. No conversation found means no local
        // store.
        if ( !ChatConversationCache.getInstance().wasInited() && conversation != null ) {
            conversation.addMessage(chatMessage);
        }
       else {
            ChatConversation chatConversation = ChatConversationCache.getInstance().getByOpponentId(chatMessage.getChatId());

            if ( chatConversation != null ){
                if ( chatConversation.hasChatMessages() ){
                    chatConversation.addMessage(chatMessage);
                }
                else {
                    chatConversation.refreshChats();
                }
            }

        }

        // Runs after the local store and before any network send, so the UI can show the message
        // at once.
        if ( loadChats != null )
            loadChats.execute();

        for ( final UserDialogMap uds : ChatHolder.getUserDialogMaps() ) {
            // The sends run later, in callbacks, so each recipient gets a message of its own.
            final QBChatMessage qbMessage = new QBChatMessage(qbMessageToCopy);
            qbMessage.setMarkable(true);
            // Each copy takes the entry's dialog and recipient, gets its body from the local
            // message's text, and is marked for saving to history with the property value "1".
            qbMessage.setDialogId(uds.getDialog().getDialogId());

            qbMessage.setRecipientId(uds.getUser().getXmppId());

            qbMessage.setBody(chatMessage.getText());
            qbMessage.setProperty("save_to_history", "1");

            // Read again on each iteration, but the same group id goes to every recipient in one
            // call.
            if ( ChatHolder.getCurrentGroupId() != null ) {
                qbMessage.setProperty("group_id", "" + ChatHolder.getCurrentGroupId());
            }

            // Wrapped in an Action so it can run at once or later, from the upload callback.
            final Action sendMessage = new Action() {
                @Override
                public void execute() {
                    try {
                        RLog.d( "CHAT_CHAT", qbMessage.getRecipientId() + "  " + uds.getUser().getName() + "  " + uds.getDialog().getDialogId() );
                        startChatWithUserAndSendMessage(uds.getUser().getXmppId(), qbMessage);
                    }
                    catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                    try {
                        // Dialog timestamps are in seconds, hence the division by 1000. Any
                        // failure here is ignored, so it never blocks the send.
                        uds.getDialog().setLastMessageDateSent(System.currentTimeMillis() / 1000);
                    }
                    catch ( Exception ignored ) {}
                }
            };

            // The upload sits inside the loop, so three recipients mean three uploads and three
            // attachments with different ids. If an upload fails, that recipient gets nothing and
            // the error is only logged.
            if ( messageFileBundle != null ) {
                File file = new File(messageFileBundle.getFilePath().replaceAll("file://", ""));

                QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
                    @Override
                    public void onSuccess(QBFile qbFile, Bundle bundle) {
                        // The attachment type is the type's toString, lower-cased, and the
                        // attachment points to the uploaded file by its id.
                        QBAttachment attachment = new QBAttachment(messageFileBundle.getType().toString().toLowerCase());
                        attachment.setId(qbFile.getId().toString());

                        qbMessage.addAttachment(attachment);

                        sendMessage.execute();

                        RLog.d( "CHAT_CHAT", "SENDING?!?!?!?!" );

                    }

                    @Override
                    public void onError(List<String> strings) {
                        RLog.d( "CHAT_CHAT?!?!?!?!", "ERROR SENDING ?!?!?!?! " + strings + "  " + messageFileBundle );
                    }
                });
            }
            else
                sendMessage.execute();

            // Checked on every iteration, but the flag is cleared after the first event, so the
            // event fires once until preferences are cleared. It fires once sending or uploading
            // has started, not after delivery.
            if (isFirstMessage()) {
                Tracker t = GoogleAnalytics.getInstance(TorsaraApplication.getContext()).newTracker("UA-00000000-0");

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("chat_action")
                        .setAction("First chat message did sent")
                        .setLabel(null)
                        .build());

                firstMessageWasSent();
            }
        }
    }

    private void firstMessageWasSent() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Stored with commit, so the flag is saved before the next iteration checks it.
        editor.putBoolean(IS_FIRST_MESSAGE, false);
        editor.commit();
    }

    private static final String IS_FIRST_MESSAGE = "is_first_message";

    private boolean isFirstMessage() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        // Defaults to true, so a fresh install or cleared preferences counts as not yet having
        // sent a message.
        return prefs.getBoolean(IS_FIRST_MESSAGE, true);
    }

    /**
     * Initialises QBDialog QuickBlox object.
     */
    public void initDialog(final Integer opponent, final TAction<QBDialog> onDone) {
        if (!QBChatService.isInitialized()) {
            QBChatService.init(TorsaraApplication.getContext());
        }

        // On error onDone gets null, so callbacks must handle a null dialog. With no private chat
        // manager onDone is never called. The error is logged only when onDone is non-null.
        if ( QBChatService.getInstance().getPrivateChatManager() != null ) {
            QBChatService.getInstance().getPrivateChatManager().createDialog(opponent, new QBEntityCallbackImpl<QBDialog>() {
                @Override
                public void onSuccess(QBDialog qbDialog, Bundle bundle) {
                    if (onDone != null)
                        onDone.execute(qbDialog);
                }

                @Override
                public void onError(List<String> strings) {
                    if (onDone != null){
                        onDone.execute(null);
                        RLog.d("SSS", strings.toString()+ " " + opponent );
                    }
                }
            });
        }
    }


    /**
     * Each call adds one more private-chat-manager listener. The field keeps only the newest
     * message listener, and only when a manager exists, though the listener is returned either
     * way.
     */
    public QBMessageListener registerChatMessageListener(final Handler handler){

        if (!QBChatService.isInitialized()) {
            QBChatService.init(TorsaraApplication.getContext());
        }

        final QBMessageListener<QBPrivateChat> incomingMessageListener = new QBMessageListener<QBPrivateChat>() {
            @Override
            public void processMessage(final QBPrivateChat privateChat, final QBChatMessage chatMessage) {


                // Null when the message has no parsable group_id.
                Long groupId = getGroupId(chatMessage);

                // For a group not yet stored, the group is fetched and saved, then processMessage
                // runs again. Now the group is found, so it takes the routing branch. If the fetch
                // fails, the empty error action drops the message.
                if ( groupId != null && !hasGroupInMemory(groupId) ){
                    new GroupGet( TorsaraApplication.getContext())
                            .get(groupId, new TAction<MeetGroup>() {
                                @Override
                                public void execute(MeetGroup result) {
                                    result.save();
                                    processMessage(privateChat, chatMessage);
                                }
                            }, new TAction<String>() {
                                @Override
                                public void execute(String result) {

                                }
                            });
                }
                else {
                    // Routing runs on the handler's thread and depends only on whether the
                    // group_id key exists. A key with an unparsable value goes to the group
                    // handler, which then does nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (chatMessage.getProperties() != null && chatMessage.getProperties().containsKey("group_id")) {
                                handleIncomingGroupMessage(privateChat, chatMessage, handler);
                            } else {
                                handleIncomingPrivateMessage(privateChat, chatMessage, handler);
                            }
                        }
                    });
                }


            }

            @Override
            public void processError(QBPrivateChat privateChat, QBChatException e, QBChatMessage chatMessage) {

            }

            @Override
            public void processMessageDelivered(QBPrivateChat privateChat, String s) {

            }

            @Override
            public void processMessageRead(QBPrivateChat privateChat, String s) {

            }
        };

         QBPrivateChatManagerListener privateChatManagerListener = new QBPrivateChatManagerListener() {
            @Override
            public void chatCreated(final QBPrivateChat privateChat, final boolean createdLocally) {
                // Every private chat the manager reports, made here or by a remote user, gets this
                // message listener.
                privateChat.addMessageListener(incomingMessageListener);
            }
        };

        QBPrivateChatManager qbPrivateChatManager = QBChatService.getInstance().getPrivateChatManager();
        if ( qbPrivateChatManager != null ) {
            qbPrivateChatManager.addPrivateChatManagerListener(privateChatManagerListener);
            this.incomingMessageListener = incomingMessageListener;
        }


        return incomingMessageListener;
    }

    private Long getGroupId(QBChatMessage chatMessage) {
        // Long.valueOf("12") gives 12. A null value or text such as "12a" throws
        // NumberFormatException, which is caught, so the result is null.
        String groupIdStr = chatMessage.getProperties().get("group_id");
        Long groupId = null;

        try {
            groupId = Long.valueOf(groupIdStr);
        } catch (Exception ignored) {
        }

        return groupId;
    }

    private boolean hasGroupInMemory(Long groupId){
        // True when the local database has a MeetGroup with this id.
        return ORM.getById(MeetGroup.class, groupId) != null;
    }

    public void handleIncomingGroupMessage( final QBPrivateChat privateChat, final QBChatMessage chatMessage, final Handler handler){
        Long groupId = getGroupId(chatMessage);
        // A null group id means the message is ignored.
        if ( groupId != null ) {

            final Long finalGroupId = groupId;
            // The dialog is looked up or created with the sender as opponent. The callback may
            // come on an SDK thread, so listeners are reached through handler.post.
            initDialog(chatMessage.getSenderId(), new TAction<QBDialog>() {
                @Override
                public void execute(QBDialog result) {

                    final ChatMessage cm = ChatMessage.createMessageOnReceive(result, chatMessage, finalGroupId);
                    // No message comes back for a group that is not stored here.
                    if ( cm == null ) {
                        return;
                    }
                    ChatConversation chatConversation = ChatConversationCache.getInstance().getByOpponentId(cm.getChatId());

                    if ( chatConversation != null ){
                        chatConversation.addMessage(cm);
                    }


                    if (chatListeners != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for ( ChatListener chatListener : chatListeners) {
                                    chatListener.onIncomingChatMessage(cm);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void handleIncomingPrivateMessage(final QBPrivateChat privateChat, final QBChatMessage chatMessage, final Handler handler){
        // Same flow as the group case, but the message is converted without a group id and the
        // result is not checked for null.
        initDialog(chatMessage.getSenderId(), new TAction<QBDialog>() {
            @Override
            public void execute(QBDialog result) {

                final ChatMessage cm = ChatMessage.createMessageOnReceive(result, chatMessage);
                ChatConversation chatConversation = ChatConversationCache.getInstance().getByOpponentId(cm.getChatId());

                if ( chatConversation != null ) {
                    chatConversation.addMessage(cm);
                }

                if (chatListeners != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for ( ChatListener chatListener : chatListeners) {
                                chatListener.onIncomingChatMessage(cm);
                            }
                        }
                    });
                }
            }
        });
    }

    public void subscriveToPushNotifications() {
        TelephonyManager manager = (TelephonyManager) TorsaraApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone's device id goes in as the second argument. The first is the push token kept
        // by UserManager, and the subscription uses the production environment.
        String token = manager.getDeviceId();
        QBMessages.subscribeToPushNotificationsTask(UserManager.getInstance().getDeviceToken(), token, QBEnvironment.PRODUCTION, new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> qbSubscriptions, Bundle bundle) {
                RLog.d("GCMGCMGCM", "subscribed");
            }

            @Override
            public void onError(List<String> strings) {
                RLog.d("GCMGCMGCM", strings.toString());
            }
        });

        // Logged right after the asynchronous subscription starts, before its result arrives.
        RLog.d("QUICKBLOX", "LOG IN SUCCESS");
    }

    public QBUser getCurrentQBUser() {

        // Builds the user from preferences with defaults id 0 and empty login and password. The
        // result is cached even when those defaults were used, so preferences are read again only
        // after setCurrentQBUser(null).
        if (sender == null){

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
            Integer id = prefs.getInt(XMPP_ID_EXTRA, 0);
            String userName = prefs.getString(XMPP_USERNAME_EXTRA, "");
            String password = prefs.getString(XMPP_PASSWORD_EXTRA, "");

            QBUser sender = new QBUser(id);
            sender.setLogin(userName);
            sender.setPassword(password);

            this.sender = sender;
        }

        return sender;
    }

    public void setCurrentQBUser(QBUser sender){
        // Null clears the cached user only. The stored credentials remain, so the next
        // getCurrentQBUser rebuilds the user from them.
        this.sender = sender;
        if (sender != null){

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
           
            SharedPreferences.Editor editor = prefs.edit();
            // A null id is stored as 0, the same value getCurrentQBUser uses when nothing was
            // stored.
            editor.putInt(XMPP_ID_EXTRA, sender.getId() != null ? sender.getId().intValue() : 0);
            editor.putString(XMPP_USERNAME_EXTRA, sender.getLogin());
            editor.putString(XMPP_PASSWORD_EXTRA, sender.getPassword());

            editor.commit();
        }
    }

    /**
     * Builds the user from the three values and stores it through the QBUser overload, which
     * caches it and persists it.
     */
    public void setCurrentQBUser(Integer id, String xmppName, String xmppPassword){
        QBUser sender = new QBUser(id);
        sender.setLogin(xmppName);
        sender.setPassword(xmppPassword);

        setCurrentQBUser(sender);
    }

    /**
     * Synchronized so concurrent read-modify-write of the shared preference string can't
     * interleave on this instance. The value stored for the dialog is the current time, not the
     * timeStamp argument. Example: "a_100,b_200" plus dialog c at 300 becomes the three pairs a, b
     * and c, in HashMap order.
     */
    public synchronized void updateTimeStampForDialog(QBDialog dialog, Long timeStamp){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());

        HashMap<String, Long> dialogTimeStampMap = new HashMap<>();

        // An empty stored string splits into one empty piece, which the length check skips.
        String[] dialogTimeStempSets = prefs.getString(XMPP_TIMESTAMP_DATA_EXTRA, "").split(",");

        for ( String s : dialogTimeStempSets ){
            String[] dialogTimeStamp = s.split("_");
            if ( dialogTimeStamp.length > 1 ) {
                // A piece whose second part is not a number makes parseLong throw out of the
                // method, and nothing is written.
                dialogTimeStampMap.put(dialogTimeStamp[0], Long.parseLong(dialogTimeStamp[1]));
            }
        }

        dialogTimeStampMap.put(dialog.getDialogId(), System.currentTimeMillis());

        StringBuilder sb = new StringBuilder();
        for ( String key : dialogTimeStampMap.keySet() ) {
            sb.append(key).append("_").append(dialogTimeStampMap.get(key)).append(",");
        }

        // The map always holds at least the current dialog, so the builder is never empty and this
        // removes the trailing comma.
        sb.deleteCharAt(sb.length()-1);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(XMPP_TIMESTAMP_DATA_EXTRA, sb.toString());
        editor.commit();
    }

    public synchronized int getUnreadMessageCount(){
        // Delegates with null, which getUnreadMessageCountForDialog accepts, since it returns 0
        // for every dialog.
        return getUnreadMessageCountForDialog(null);
    }

    public synchronized int getUnreadMessageCountForDialog(QBDialog dialog){
	return 0;
    }

    public boolean isActive(){
        return true;
    }

    /**
     * Init QuickBlox API with the application {@code appId, @code appKey, @code appSecret}
     */
    private void initByEnv() {
        String appId = "YOUR_QB_APP_ID";
        String appKey = "YOUR_QB_AUTH_KEY";
        String appSecret = "YOUR_QB_AUTH_SECRET";


        // The only SDK configuration step. It must complete before createSession.
        QBSettings.getInstance().fastConfigInit(appId, appKey, appSecret);
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getContentFromFile(InputStream is) {

        // Reads up to 1024 characters at a time. On an IOException the text read so far is
        // returned, and the stream is not closed here.
        char[] buffer = new char[1024];
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            int read;
            while((read = bufferedReader.read(buffer, 0, 1024)) != -1) {
                stringBuilder.append(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }



    public static File getFileFromRawResource(int rawResourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);
        // The file name carries the resource id, so id 42 gives "sample42.txt".
        return FileHelper.getFileInputStream(inputStream, "sample"+rawResourceId+".txt", "qb_snippets12");
    }


    public static void downloadFile( InputStream inputStream, TAction<String> doneDownload ){
        File dir = TorsaraApplication.getContext().getCacheDir();

        int count;
        try {
            // createTempFile adds a unique part between the prefix and suffix, so concurrent
            // downloads into the cache directory don't collide.
            File file = File.createTempFile("file_","file",dir);
            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(inputStream);
            // Output stream to write file
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            // Copies in 1024-byte chunks until read returns −1.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }


            output.flush();

            output.close();
            input.close();

            // The callback gets the absolute path only after both streams are flushed and closed.
            // On an IOException it is not called and the error is only printed.
            if ( doneDownload != null )
                doneDownload.execute(file.getAbsolutePath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same copy as the temp-file overload, but into the caller's file, which FileOutputStream
     * creates or truncates.
     */
    public static void downloadFile( InputStream inputStream, File file, TAction<String> doneDownload ){
        File dir = TorsaraApplication.getContext().getCacheDir();

        int count;
        try {
            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(inputStream);
            // Output stream to write file
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }


            output.flush();

            output.close();
            input.close();

            if ( doneDownload != null )
                doneDownload.execute(file.getAbsolutePath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both streams are closed in finally, including the caller's input stream. doneDownload gets
     * the path once all bytes are written, and is not called on an IOException.
     */
    public void downloadJpgFile( InputStream inStream, String path, TAction<String> doneDownload ){

        FileOutputStream outStream = null;
        try {
            // FileOutputStream creates the file at path, or empties an existing one, before any
            // bytes are copied.
            outStream = new FileOutputStream(path);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
            System.out.println("Done!");

            if ( doneDownload != null )
                doneDownload.execute(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if ( inStream != null ) {
                try {
                    inStream.close();
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
            if ( outStream != null ) {
                try {
                    outStream.close();
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes to "dir1/dir2" under external storage. The name has the current milliseconds, so time
     * 1234 gives "filename1234.jpg". mkdirs creates any missing parent directories.
     */
    public void downloadJpgFile( InputStream inStream, TAction<String> doneDownload ){
        File dir = TorsaraApplication.getContext().getCacheDir();

        try {

            File root = Environment.getExternalStorageDirectory();

            File dir1=new File (root.getAbsolutePath()+"/dir1/dir2");
            dir1.mkdirs();

            File outputFile = new File(dir1,"filename" + new Date().getTime() + ".jpg");
            byte[] fileBytes = new byte[0];
            // The whole stream is first collected in memory. A null stream or any read error
            // leaves fileBytes empty, so a zero-length file is written.
            if (inStream != null) {

                try {

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    byte[] buf = new byte[1024];
                    int len;
                    while ( (len = inStream.read(buf)) != -1 ) {
                        bytes.write(buf, 0, len);
                    }

                    inStream.close();
                    fileBytes = bytes.toByteArray();

                }
                catch (Exception e) {}

            }

            try{
                FileOutputStream f = new FileOutputStream( outputFile);
                f.write(fileBytes);
                f.flush();
                f.close();
            }catch (IOException e){
                e.printStackTrace();
            }

            // Called with the path even when writing failed and the error was only printed.
            if ( doneDownload != null )
                doneDownload.execute(outputFile.getAbsolutePath());
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * onChatLogin follows the dialog list fetch. onFetchOldMessages follows it when there are no
     * dialogs, or when the per-dialog counter returns to zero, posted through the handler.
     */
    public interface ChatListener {
        /**
         * Both message handlers post this through their handler with the converted message, after
         * adding it to any cached conversation.
         */
        public void onIncomingChatMessage(ChatMessage chatMessage);

        public void onChatLogin();

        public void onFetchOldMessages();
    }
}
