package torsara.com.torsara.framework.caches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torsara.com.torsara.framework.db.SQLiteWorker;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.User;

@RunWith(RobolectricTestRunner.class)
public class ChatConversationCacheTest {

    @Test
    public void conversationSavedWithoutTheCacheIsFoundOnce() {
        if (SQLiteWorker.instance != null) {
            SQLiteWorker.instance.close();
        }
        SQLiteWorker.instance = null;
        User opponent = new User();
        opponent.setId(41L);
        opponent.setXmppId(41);
        // as ChatMessage.createMyMessage does: saved, not added to the cache
        new ChatConversation(41L, opponent).save();

        ChatConversation found = ChatConversationCache.getInstance().getByOpponentId(41L);
        assertEquals(Integer.valueOf(41), found.getUser().getXmppId());
        assertSame(found, ChatConversationCache.getInstance().getByOpponentId(41L));
        assertNull(ChatConversationCache.getInstance().getByOpponentId(42L));
    }
}
