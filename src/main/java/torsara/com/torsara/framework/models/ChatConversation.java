/*
 * Holds one conversation, with either the other user or a group, and keeps its messages in a
 * TreeSet ordered by ChatMessage.compareTo, oldest first. The set is filled from the ORM by
 * matching ChatMessage chatId to this conversation's id. That happens when addMessage or
 * getChatMessages find the set empty, or when refreshChats is called. addMessage and
 * getChatMessages move lastMessage and updateTime forward to the newest held message. save()
 * stores the user and group, then drops the message set so later reads reload it from the
 * database.
 */
package torsara.com.torsara.framework.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class ChatConversation extends BaseModel<ChatConversation> {

    /**
     * Only moves forward: it changes when the newest held message is dated after updateTime, and
     * is not recomputed when messages are cleared.
     */
    private ChatMessage lastMessage;
    private Date updateTime;
    private TreeSet<ChatMessage> chatMessages = new TreeSet<>();
    private User user;
    private MeetGroup group;

    public ChatConversation() {
    }

    /**
     * The stored user is the other party: the recipient when the current user sent the message,
     * otherwise the sender. Without a message or sender it falls back to the current user.
     */
    public ChatConversation(Long opponentId, ChatMessage msg) {
        chatMessages = new TreeSet<>();
        if (msg != null && msg.sender != null) {
            if (msg.sender.isCurrent()) {
                this.user = msg.recipient;
            } else {
                this.user = msg.sender;
            }
        } else {
            this.user = UserManager.getInstance().getCurrentUser();
        }

        if (msg != null) {
            chatMessages.add(msg);
        }

        setId(opponentId);
    }

    /**
     * Group conversations leave user null, so save() then stores only the group.
     */
    public ChatConversation(Long opponentId, ChatMessage msg, MeetGroup group) {
        chatMessages = new TreeSet<>();
        if (msg != null) {
            chatMessages.add(msg);
        }

        this.group = group;

        setId(opponentId);
    }

    public ChatConversation(Long opponentId, User user) {
        chatMessages = new TreeSet<>();
        this.user = user;
        setId(opponentId);
    }

    public void addMessage(ChatMessage chatMessage) {

        if (chatMessages == null) {
            chatMessages = new TreeSet<>();
        }

        // An empty set is filled from stored messages first, so the new message joins the
        // conversation's history instead of becoming its only entry.
        if (chatMessages.isEmpty()) {
            List<ChatMessage> tempArray = (List<ChatMessage>) (List) ORM.getAllByField(ChatMessage.class, "chatId", id);
            if (tempArray != null && !tempArray.isEmpty()) {
                chatMessages.addAll(tempArray);
            }
        }

        // TreeSet membership follows compareTo, not equals: a message with the same id as one
        // already held counts as present.
        if (!chatMessages.contains(chatMessage)) {
            chatMessages.add(chatMessage);
        }

        RLog.d("MsgChecker", chatMessages.size() + "");

        if (isChatEmpty() || chatMessages == null || chatMessages.isEmpty()) {
            updateTime = null;
        } else {
            // Uses the newest held message, not necessarily the one just added. Example: with
            // updateTime at t=100, adding a message dated t=105 makes it lastMessage and sets
            // updateTime to 105; adding one dated t=90 afterwards leaves both unchanged.
            if (updateTime == null || (chatMessages.last() != null && chatMessages.last().getDate() != null && updateTime.before(chatMessages.last().getDate()))) {
                this.lastMessage = chatMessages.last();
                updateTime = lastMessage.getDate();
            }
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    /**
     * Refresh messages. Collection will be filled in ORM when needed.
     */
    public void refreshMessages() {
        // Only empties the set; the next getChatMessages or addMessage call sees it empty and
        // reloads from the ORM.
        if (chatMessages != null) {
            chatMessages.clear();
        }
    }

    public synchronized List<ChatMessage> getChatMessages() {
        if (chatMessages != null && chatMessages.size() > 0) {
            // Returns a fresh list in ascending order on each call, so callers cannot alter the
            // set through it.
            return new ArrayList<>(chatMessages);
        } else {
            chatMessages = new TreeSet<>();
            List<ChatMessage> tempArray = (List<ChatMessage>) (List) ORM.getAllByField(ChatMessage.class, "chatId", id);
            if (tempArray != null && !tempArray.isEmpty()) {
                chatMessages.addAll(tempArray);

                if (isChatEmpty() || chatMessages == null || chatMessages.isEmpty()) {
                    updateTime = null;
                } else {
                    if (updateTime == null || (chatMessages.last() != null && chatMessages.last().getDate() != null && updateTime.before(chatMessages.last().getDate()))) {
                        this.lastMessage = chatMessages.last();
                        updateTime = lastMessage.getDate();
                    }
                }
            }
        }
        return new ArrayList<>(chatMessages);
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadMessgaes().size();
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return ChatConversationCache.getInstance();
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public List<ChatMessage> unreadMessgaes() {
        List<ChatMessage> tempList;
        // Reads only the held set and never loads from the ORM, so right after save() or
        // refreshMessages it returns an empty list.
        if (isChatEmpty()) {
            tempList = new ArrayList<>();
        } else {
            List<ChatMessage> sortedMessages = new ArrayList<>(chatMessages);

            tempList = new ArrayList<>();
            // Walks from newest to oldest and stops at the first read message; unread messages of
            // the current user are skipped without stopping the walk. Example: oldest to newest
            // [read A, unread B from the other party, unread C of mine] yields [B].
            for (int i = sortedMessages.size() - 1; i >= 0; i--) {
                if (sortedMessages.get(i).getWasRead() == null || !sortedMessages.get(i).getWasRead()) {
                    if (!sortedMessages.get(i).isMine()) {
                        tempList.add(sortedMessages.get(i));
                    }
                } else {
                    break;
                }
            }
        }
        return tempList;
    }

    private boolean isChatEmpty() {
        return (chatMessages == null || chatMessages.size() == 0);
    }

    public MeetGroup getGroup() {
        return group;
    }

    public void setGroup(MeetGroup group) {
        this.group = group;
    }

    @Override
    public void save() {
        // A user is saved only when no User with its id is stored yet, while the group is saved on
        // every call.
        if (user != null) {
            User tempUser = (User) ORM.getById(User.class, user.getId());
            if (tempUser == null) {
                user.save();
            }
        }

        if (group != null) {
            group.save();
        }

        if (chatMessages != null) {
            RLog.d("chatMessagesaaaa", "messages are not empty");
            // Dropping the set before the base save means the next getChatMessages or addMessage
            // reloads messages by chatId, and unreadMessgaes returns an empty list until then.
            chatMessages = null;
        }

        super.save();
    }

    /**
     * Merges stored messages into the set without clearing it first; unlike getChatMessages it
     * leaves lastMessage and updateTime as they were.
     */
    public void refreshChats() {
        if (chatMessages == null) {
            chatMessages = new TreeSet<>();
        }
        List<ChatMessage> tempArray = (List<ChatMessage>) (List) ORM.getAllByField(ChatMessage.class, "chatId", id);
        if (tempArray != null && !tempArray.isEmpty()) {
            chatMessages.addAll(tempArray);
        }
    }

    public boolean hasChatMessages() {
        if (chatMessages == null || chatMessages.isEmpty()) {
            // Queries the ORM only to answer; the held set stays empty or null.
            List<BaseModel> temp = ORM.getAllByField(ChatMessage.class, "chatId", id);
            if (temp == null || temp.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}
