package torsara.com.torsara.framework.caches;

import java.util.List;

import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.ChatConversation;

/**
 * Conversations by opponent id (a conversation's id is its opponent id). Conversations saved
 * without being added here are loaded from the database on first lookup and kept, so every
 * lookup of an id gives the same instance.
 */
public class ChatConversationCache extends BaseCache<ChatConversation> {

    private static ChatConversationCache instance;

    private boolean inited = false;

    public static synchronized ChatConversationCache getInstance() {
        if (instance == null) {
            instance = new ChatConversationCache();
        }
        return instance;
    }

    /**
     * Loads the stored conversations; ones already cached keep their instance.
     */
    public synchronized void init() {
        List<ChatConversation> stored = (List<ChatConversation>) (List) ORM.getAll(ChatConversation.class);
        for (ChatConversation conversation : stored) {
            if (getObjectById(conversation.getId()) == null) {
                addObject(conversation);
            }
        }
        inited = true;
    }

    public synchronized boolean wasInited() {
        return inited;
    }

    /**
     * @return the cached conversation, else the stored one (then cached), else null
     */
    public synchronized ChatConversation getByOpponentId(Long opponentId) {
        ChatConversation conversation = getObjectById(opponentId);
        if (conversation == null) {
            conversation = (ChatConversation) ORM.getById(ChatConversation.class, opponentId);
            if (conversation != null) {
                addObject(conversation);
            }
        }
        return conversation;
    }

    /**
     * Sum of the unread messages of all cached conversations; their stored messages are loaded
     * first, since the unread count only looks at messages in memory.
     */
    public int getTotalUnreadCounter() {
        int counter = 0;
        for (ChatConversation conversation : getAllObjects()) {
            conversation.getChatMessages();
            counter += conversation.getUnreadCount();
        }
        return counter;
    }
}
