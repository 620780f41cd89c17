// Stand-in for the QuickBlox SDK's chat message listener (not served here). The chat stand-in
// calls processMessage on the main looper for each message the chat receives.
package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener<T> {

    void processMessage(T chat, QBChatMessage message);

    void processError(T chat, QBChatException error, QBChatMessage message);

    void processMessageDelivered(T chat, String messageId);

    void processMessageRead(T chat, String messageId);
}
