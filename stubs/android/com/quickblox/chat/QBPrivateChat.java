// Stand-in for the QuickBlox SDK's 1:1 chat (not served here): one user's chat with one opponent.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

public class QBPrivateChat {

    public void sendMessage(QBChatMessage message) {
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
    }
}
