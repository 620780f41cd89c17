// Stand-in for the QuickBlox SDK's private chat manager listener (not served here): told of every
// chat the manager creates, locally (createChat) or for a message from a new opponent.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {

    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
