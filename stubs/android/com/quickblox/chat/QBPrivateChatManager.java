// Stand-in for the QuickBlox SDK's private chat manager (not served here): one user's chats with
// their opponents, and the listeners told of each new chat.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class QBPrivateChatManager {

    /** Null until a user logs in to chat with this manager. */
    private Integer userId;
    private final Map<Integer, QBPrivateChat> chats = new HashMap<>();
    private final Set<QBPrivateChatManagerListener> listeners = new LinkedHashSet<>();

    QBPrivateChatManager() {
    }

    Integer getUserId() {
        return userId;
    }

    void setUserId(Integer userId) {
        this.userId = userId;
    }

    public synchronized QBPrivateChat getChat(Integer opponentId) {
        return chats.get(opponentId);
    }

    public QBPrivateChat createChat(Integer opponentId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = new QBPrivateChat(this, opponentId);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        synchronized (this) {
            chats.put(opponentId, chat);
        }
        tellChatCreated(chat, true);
        return chat;
    }

    /** The private dialog of this user and the opponent, the same one for the pair each time. */
    public void createDialog(Integer opponentId, QBEntityCallbackImpl<QBDialog> callback) {
        Integer me = userId != null ? userId : LocalStore.currentUserId();
        if (opponentId == null || me == null) {
            LocalStore.answer(callback, null, LocalStore.errors(me == null ? "Not signed in" : "No opponent id"));
        } else {
            LocalStore.answer(callback, LocalStore.dialogOf(me, opponentId), null);
        }
    }

    public synchronized void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.add(listener);
    }

    /** On the main looper: a message from the sender, into its chat, made first if there is none. */
    void receive(Integer senderId, QBChatMessage message) {
        QBPrivateChat chat;
        boolean created = false;
        synchronized (this) {
            chat = chats.get(senderId);
            if (chat == null) {
                chat = new QBPrivateChat(this, senderId);
                chats.put(senderId, chat);
                created = true;
            }
        }
        if (created) {
            tellChatCreated(chat, false);
        }
        chat.deliver(message);
    }

    private void tellChatCreated(QBPrivateChat chat, boolean createdLocally) {
        ArrayList<QBPrivateChatManagerListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (QBPrivateChatManagerListener listener : current) {
            listener.chatCreated(chat, createdLocally);
        }
    }
}
