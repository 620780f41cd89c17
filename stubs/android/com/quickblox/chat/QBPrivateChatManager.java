// Stand-in for the QuickBlox SDK's private chat manager (not served here): one user's chats,
// dialogs and manager listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

public class QBPrivateChatManager {

    public QBPrivateChat getChat(Integer opponentId) {
        return null;
    }

    public QBPrivateChat createChat(Integer opponentId, QBMessageListener<QBPrivateChat> listener) {
        return null;
    }

    public void createDialog(Integer opponentId, QBEntityCallbackImpl<QBDialog> callback) {
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
    }
}
