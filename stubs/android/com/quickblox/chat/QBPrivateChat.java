// Stand-in for the QuickBlox SDK's 1:1 chat (not served here): one user's chat with one opponent.
// A sent message goes to the opponent's chat listeners if the opponent is logged in to chat, and
// into the dialog's history when its property save_to_history is "1".
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.LocalStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class QBPrivateChat {

    private final QBPrivateChatManager manager;
    private final Integer opponentId;
    private final Set<QBMessageListener<QBPrivateChat>> listeners = new LinkedHashSet<>();

    QBPrivateChat(QBPrivateChatManager manager, Integer opponentId) {
        this.manager = manager;
        this.opponentId = opponentId;
    }

    /**
     * Sends a copy of the message as it is now, from the manager's user to this chat's opponent.
     * The copy gets the sender, the recipient, the pair's dialog and the send date in seconds.
     * Throws IllegalStateException when the user is not logged in to chat.
     */
    public void sendMessage(QBChatMessage message) {
        final Integer senderId = manager.getUserId();
        if (senderId == null || QBChatService.managerOf(senderId) != manager) {
            throw new IllegalStateException("Not logged in to chat");
        }
        final QBChatMessage sent = new QBChatMessage(message);
        sent.setSenderId(senderId);
        sent.setRecipientId(opponentId);
        sent.setDialogId(LocalStore.dialogOf(senderId, opponentId).getDialogId());
        sent.setDateSent(System.currentTimeMillis() / 1000);
        if ("1".equals(sent.getProperties().get("save_to_history"))) {
            LocalStore.addToHistory(sent);
        }
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                QBPrivateChatManager recipient = QBChatService.managerOf(opponentId);
                if (recipient != null) {
                    recipient.receive(senderId, sent);
                }
            }
        });
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void deliver(QBChatMessage message) {
        ArrayList<QBMessageListener<QBPrivateChat>> current;
        synchronized (listeners) {
            current = new ArrayList<>(listeners);
        }
        for (QBMessageListener<QBPrivateChat> listener : current) {
            listener.processMessage(this, message);
        }
    }
}
