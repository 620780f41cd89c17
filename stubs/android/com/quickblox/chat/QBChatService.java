// Stand-in for the QuickBlox SDK's chat service (not served here), backed by the in-process store.
// The service acts for the user last signed in or logged in (LocalStore.currentUserId). Each user
// logged in to chat keeps its own private chat manager until it logs out, so several users can be
// logged in at once: logging in as another user switches the service to that user, and logging in
// again as the first switches back to its manager, chats and listeners.
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBChatService {

    private static final QBChatService instance = new QBChatService();

    private static boolean initialized;
    /** The managers of the users logged in to chat. */
    private static final Map<Integer, QBPrivateChatManager> managers = new HashMap<>();
    /** The manager handed out before a login; the next user to log in takes it over. */
    private static QBPrivateChatManager pendingManager;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static QBChatService getInstance() {
        return instance;
    }

    static synchronized QBPrivateChatManager managerOf(Integer userId) {
        return managers.get(userId);
    }

    /** The current user's dialogs. The app passes null for the dialog type: all are private here. */
    public static void getChatDialogs(Object dialogType, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
        Integer me = LocalStore.currentUserId();
        if (me == null) {
            LocalStore.answer(callback, null, LocalStore.errors("Not signed in"));
        } else {
            LocalStore.answer(callback, LocalStore.dialogsOf(me, builder), null);
        }
    }

    public static void getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
        ArrayList<QBChatMessage> messages = LocalStore.messagesOf(dialog.getDialogId(), LocalStore.currentUserId(), builder);
        LocalStore.answer(callback, messages, messages != null ? null : LocalStore.errors("No such dialog"));
    }

    public void login(QBUser user, QBEntityCallbackImpl<QBUser> callback) {
        List<String> errors = LocalStore.signIn(user);
        if (errors.isEmpty()) {
            synchronized (QBChatService.class) {
                if (!managers.containsKey(user.getId())) {
                    QBPrivateChatManager manager = pendingManager != null ? pendingManager : new QBPrivateChatManager();
                    pendingManager = null;
                    manager.setUserId(user.getId());
                    managers.put(user.getId(), manager);
                }
            }
        }
        LocalStore.answer(callback, errors.isEmpty() ? user : null, errors);
    }

    public boolean isLoggedIn() {
        return managerOf(LocalStore.currentUserId()) != null;
    }

    /** Nothing shows presence here, so none is sent; only the login is checked. */
    public void startAutoSendPresence(int intervalSeconds) throws SmackException.NotLoggedInException {
        if (!isLoggedIn()) {
            throw new SmackException.NotLoggedInException();
        }
    }

    public void stopAutoSendPresence() {
    }

    /** Logs the current user out of chat, dropping its manager, chats and listeners. */
    public void logout(final QBEntityCallbackImpl callback) {
        final boolean wasLoggedIn;
        synchronized (QBChatService.class) {
            wasLoggedIn = managers.remove(LocalStore.currentUserId()) != null;
        }
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                if (wasLoggedIn) {
                    callback.onSuccess();
                } else {
                    callback.onError(LocalStore.errors("Not logged in"));
                }
            }
        });
    }

    /** Back to the state before init: the current user's chat login and the pending manager go. */
    public void destroy() {
        synchronized (QBChatService.class) {
            managers.remove(LocalStore.currentUserId());
            pendingManager = null;
            initialized = false;
        }
    }

    /** The current user's manager; before its login, one that its login takes over. Null before init. */
    public QBPrivateChatManager getPrivateChatManager() {
        synchronized (QBChatService.class) {
            if (!initialized) {
                return null;
            }
            QBPrivateChatManager manager = managers.get(LocalStore.currentUserId());
            if (manager == null) {
                if (pendingManager == null) {
                    pendingManager = new QBPrivateChatManager();
                }
                manager = pendingManager;
            }
            return manager;
        }
    }
}
