/*
 * Keeps one shared, lazily created identity map of chat messages by id. All storage and lookup
 * come from BaseCache.
 */
package torsara.com.torsara.framework.caches;

import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.ChatMessage;

/**
 * Chat messages by id.
 */
public class ChatMessageCache extends BaseCache<ChatMessage> {

    private static ChatMessageCache instance;

    /**
     * The method is synchronized on the class, so concurrent first callers share one cache.
     */
    public static synchronized ChatMessageCache getInstance() {
        if (instance == null) {
            instance = new ChatMessageCache();
        }
        return instance;
    }
}
