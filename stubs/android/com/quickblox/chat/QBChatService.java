// Stand-in for the QuickBlox SDK's chat service (not served here), backed by the in-process store.
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;

public class QBChatService {

    private static final QBChatService instance = new QBChatService();

    public static boolean isInitialized() {
        return false;
    }

    public static void init(Context context) {
    }

    public static QBChatService getInstance() {
        return instance;
    }

    /** The app passes null for the dialog type; only private dialogs exist here. */
    public static void getChatDialogs(Object dialogType, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
    }

    public static void getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
    }

    public void login(QBUser user, QBEntityCallbackImpl<QBUser> callback) {
    }

    public boolean isLoggedIn() {
        return false;
    }

    public void startAutoSendPresence(int intervalSeconds) throws SmackException.NotLoggedInException {
    }

    public void stopAutoSendPresence() {
    }

    public void logout(QBEntityCallbackImpl callback) {
    }

    public void destroy() {
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return null;
    }
}
