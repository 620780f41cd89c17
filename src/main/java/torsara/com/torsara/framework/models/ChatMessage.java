/*
 * Models one chat message synced to the database and built from QuickBlox messages, either sent by
 * the current user (createMyMessage) or received (createMessageOnReceive). Both factories turn the
 * QuickBlox id string into a numeric id and find the ChatConversation for the opponent or group
 * through ChatConversationCache. When none exists they create and save one; otherwise they add the
 * message to it, and then save the message. compareTo orders by date then id and drives
 * ChatConversation's TreeSet, while equals and hashCode go by id alone. Text is held URL-encoded
 * and decoded on read, and save() swaps the in-memory chat link for chatId.
 */
package torsara.com.torsara.framework.models;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.caches.ChatMessageCache;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class ChatMessage extends BaseModel<ChatMessage> implements Comparable<ChatMessage> {

    /**
     * Set only by save() from the linked conversation's id; ChatConversation loads its messages by
     * matching this field.
     */
    private Long chatId;
    private ChatConversation chat; // not saved in DB, only chatId is kept
    /**
     * The raw QuickBlox id string; only createMessageOnReceive fills it.
     */
    String messageId;
    /**
     * Holds the UTF-8 URL-encoded form; getText and setText convert at the boundary.
     */
    private String text;
    /**
     * getSendStatus unboxes this, so it must be set before being read or the call throws
     * NullPointerException.
     */
    Integer sendStatus;
    User sender;
    User recipient;
    Date date;
    Boolean wasRead;
    /**
     * A null id makes getAttachmentType report NONE whatever attachmentType holds.
     */
    private Integer attachmentId = null;
    private String attachmentType = "";
    /**
     * Consulted by isMine only when there is no sender.
     */
    private Boolean isMine;

    public Long getChatId() {
        return chatId;
    }

    public ChatMessage() {

    }

    public ChatMessage(String message) {
        this.text = message;
    }

    /**
     * A matching id compares equal first. Otherwise messages are ordered by date, with a null date
     * treated as the epoch, so undated messages sort first. Two different messages with the same
     * date are ordered by id, so a TreeSet keeps both.
     */
    @Override
    public int compareTo(ChatMessage another) {
        if (this.id != null && this.id.equals(another.getId())) {
            return 0;
        }

        Date dateAnother;
        Date dateMine;
        if (another == null) {
            dateAnother = null;
        } else {
            dateAnother = another.getDate();
        }
        if (date == null) {
            dateMine = null;
        } else {
            dateMine = date;
        }
        if (dateMine == null) {
            dateMine = new Date(0);
        }
        if (dateAnother == null) {
            dateAnother = new Date(0);
        }

        // Example: two messages dated the same instant with ids 5 and 9 give a negative result, so
        // id 5 sorts first.
        if (dateMine.equals(dateAnother) && id != null && another.getId() != null) {
            return id.compareTo(another.getId());
        }
        return dateMine.compareTo(dateAnother);
    }

    public static ChatMessage createMyMessage(QBDialog qbDialog, QBChatMessage qbChatMessage, String message, MeetGroup group) {
        RLog.d("ChatMessageaaa", "start createMyMessage");

        ChatMessage chatMessage = new ChatMessage();
        // Reads the QuickBlox id as a base-36 number and keeps its low 64 bits, so the id "10"
        // becomes 36; longer values are truncated by longValue.
        chatMessage.setId(new java.math.BigInteger(qbChatMessage.getId(), 36).longValue());
        RLog.d("MsgChecker", qbChatMessage.getId() + " , " + chatMessage.getId());
        chatMessage.wasRead = true;
        chatMessage.setText(message);
        chatMessage.setDate(new Date());
        chatMessage.wasRead = false;
        try {
            // If there is no current user, the setXmppId call throws inside the try and is caught,
            // leaving sender null, so isMine falls back to the isMine flag.
            chatMessage.sender = UserManager.getInstance().getCurrentUser();
            chatMessage.sender.setXmppId(UserManager.getInstance().getCurrentUser().getXmppId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Long opponentId;

        // if generate group chatId
        if (group != null) {
            // Group chat ids come from the group id read as base 36, the same rule
            // createMessageOnReceive uses for groupId, so both paths reach the same conversation.
            opponentId = group.generateChatId();
        } else {
            // generate chatId from the opponent's xmppId
            opponentId = generateChatId();
        }

        // With no opponent id the message is neither linked to a conversation nor saved, and is
        // returned as built.
        if (opponentId != null) {
            // load DialogId for opponent
            chatMessage.chat = ChatConversationCache.getInstance().getByOpponentId(opponentId);
            if (chatMessage.chat == null) {
                // if cache for messages is not filled yet
                chatMessage.chat = ChatConversationCache.getInstance().getObjectById(opponentId);
            }

            if (chatMessage.chat == null) {
                //if there is no this chat conversation
                if (group != null) {
                    // The constructor puts this message in the new conversation's set;
                    // ChatConversation.save then drops that set, so the message is reached later
                    // through its chatId.
                    chatMessage.chat = new ChatConversation(opponentId, chatMessage, group);
                } else {
                    chatMessage.chat = new ChatConversation(opponentId, chatMessage);
                }
                chatMessage.chat.save();
            } else {
                // An existing conversation merges the message and advances its lastMessage and
                // updateTime when this message is the newest.
                chatMessage.chat.addMessage(chatMessage);
            }

            // Must come after the conversation is set, since save() copies the conversation's id
            // into chatId and then clears the link.
            chatMessage.save();
            RLog.d("ChatMessageaaa", "finish createMyMessage");

        }
        return chatMessage;
    }

    /**
     * Picks the opponent from QuickBloxManager.ChatHolder's dialog maps: when the first entry's
     * user is the current user it takes the second entry's xmppId, otherwise the first entry's.
     * Example: [current user, user with xmppId 42] gives 42. Returns null when the list is null or
     * empty or the chosen entry lacks a user or xmppId.
     */
    private static Long generateChatId() {
        Long opponentId;
        List<UserDialogMap> userDialogMapList = QuickBloxManager.ChatHolder.getUserDialogMaps();

        if (userDialogMapList == null) {
            opponentId = null;
        } else {
            // here Xmpp id will be opponent id;
            if (!userDialogMapList.isEmpty() && userDialogMapList.get(0).getUser() != null && userDialogMapList.get(0).getUser().isCurrent()) {

                if (userDialogMapList.size() > 1 && userDialogMapList.get(1).getUser() != null && userDialogMapList.get(1).getUser().getXmppId() != null) {
                    opponentId = Long.valueOf(userDialogMapList.get(1).getUser().getXmppId());
                } else {
                    opponentId = null;
                }
            } else {
                if (!userDialogMapList.isEmpty() && userDialogMapList.get(0).getUser() != null && userDialogMapList.get(0).getUser().getXmppId() != null) {
                    opponentId = Long.valueOf(userDialogMapList.get(0).getUser().getXmppId());
                } else {
                    opponentId = null;
                }
            }
        }
        return opponentId;
    }

    /**
     * The overloads default to no group and to an unread message.
     */
    public static ChatMessage createMessageOnReceive(QBDialog qbDialog, QBChatMessage qbChatMessage) {
        return createMessageOnReceive(qbDialog, qbChatMessage, null);
    }

    public static ChatMessage createMessageOnReceive(QBDialog qbDialog, QBChatMessage qbChatMessage, boolean isRead) {
        return createMessageOnReceive(qbDialog, qbChatMessage, null, isRead);
    }

    public static ChatMessage createMessageOnReceive(QBDialog qbDialog, QBChatMessage qbChatMessage, Long groupId) {
        return createMessageOnReceive(qbDialog, qbChatMessage, groupId, false);
    }

    public static ChatMessage createMessageOnReceive(QBDialog qbDialog, QBChatMessage qbChatMessage, Long groupId, boolean isRead) {

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(new java.math.BigInteger(qbChatMessage.getId(), 36).longValue());
        RLog.d("MsgChecker", qbChatMessage.getId() + " , " + chatMessage.getId());
        chatMessage.wasRead = qbChatMessage.isRead();
        chatMessage.setText(qbChatMessage.getBody());
        chatMessage.messageId = qbChatMessage.getId();
        // getDateSent is in seconds, hence the factor 1000, so 5 becomes 5000 ms. A zero value
        // means now only when a dialog is given; without one it yields the epoch.
        if (qbChatMessage.getDateSent() == 0L && qbDialog != null) {
            chatMessage.date = new Date();
        } else {
            chatMessage.date = new Date(qbChatMessage.getDateSent() * 1000L);
        }

        // The isRead argument, not the flag read from QuickBlox, decides the stored read state.
        chatMessage.wasRead = isRead;
        //attachments
        if (qbChatMessage.getAttachments().size() > 0) {

            // Only image and audio attachments are recognised; with several, the last recognised
            // one sets the type and id.
            for (QBAttachment qbAttachment : qbChatMessage.getAttachments()) {
                // A non-numeric attachment id throws NumberFormatException here, outside any try,
                // ending the whole call.
                Integer attachmentId = Integer.parseInt(qbAttachment.getId());

                if (qbAttachment.getType().equals("image")) {
                    // setType goes first because it writes a placeholder id that setAttachmentId
                    // then replaces.
                    chatMessage.setType(AttachmentType.IMAGE);
                    chatMessage.setAttachmentId(attachmentId);
                } else if (qbAttachment.getType().equals("audio")) {
                    chatMessage.setType(AttachmentType.AUDIO);
                    chatMessage.setAttachmentId(attachmentId);
                }
            }
        }

        // Users are looked up by xmppId. An unknown one is created with id and xmppId both equal
        // to the QuickBlox user id and a server name of "id_" plus that id, then saved. Any
        // failure is printed and the message continues with whatever sender and recipient were
        // set.
        try {
            BaseModel sender;
            sender = ORM.getByField(User.class, "xmppId", Long.valueOf(qbChatMessage.getSenderId()));

            if (sender != null) {
                chatMessage.sender = (User) sender;
            } else {
                chatMessage.sender = new User();
                chatMessage.sender.setXmppId(qbChatMessage.getSenderId());
                chatMessage.sender.setId(qbChatMessage.getSenderId().longValue());
                chatMessage.sender.setServerName("id_" + qbChatMessage.getSenderId());
                chatMessage.sender.save();
            }

            BaseModel recipient;
            recipient = ORM.getByField(User.class, "xmppId", Long.valueOf(qbChatMessage.getRecipientId()));

            if (recipient != null) {
                chatMessage.recipient = (User) recipient;
            } else {
                chatMessage.recipient = new User();
                chatMessage.recipient.setXmppId(qbChatMessage.getRecipientId());
                chatMessage.recipient.setId(qbChatMessage.getRecipientId().longValue());
                chatMessage.recipient.setServerName("id_" + qbChatMessage.getRecipientId());
                chatMessage.recipient.save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // check you can write smth into this dialog
        if (qbDialog != null) {

            // Conversation linking happens only inside this dialog branch; without a dialog the
            // message is just saved below.
            Long opponentId;

            Integer dialogOpponentId = QuickBloxManager.ChatHolder.getOpponentByDialog(qbDialog);

            // should be dialog here
            if (groupId != null) {
                MeetGroup group = (MeetGroup) ORM.getById(MeetGroup.class, groupId);

                // A missing group makes the call return null before the message is saved.
                if (group != null) {
                    // Same base-36 reading as MeetGroup.generateChatId: groupId 10 is read from
                    // "10" and gives 36.
                    opponentId = new BigInteger(String.valueOf(groupId), 36).longValue();
                } else {
                    //if group is deleted.
                    return null;
                }

                // load DialogId for opponent
                chatMessage.chat = ChatConversationCache.getInstance().getByOpponentId(opponentId);
                if (chatMessage.chat == null) {
                    // if cache for messages is not filled yet
                    chatMessage.chat = ChatConversationCache.getInstance().getObjectById(opponentId);
                }

                if (chatMessage.chat == null) {
                    //if there is no this chat conversation
                    chatMessage.chat = new ChatConversation(opponentId, chatMessage, group);
                    chatMessage.chat.save();
                } else {

                    chatMessage.chat.addMessage(chatMessage);

                }

            } else if (dialogOpponentId != null) {
                // One-to-one chats key the conversation by the dialog's opponent id; when neither
                // a group id nor an opponent is found, the message gets no conversation.
                opponentId = Long.valueOf(dialogOpponentId);

                // load DialogId for opponent
                chatMessage.chat = ChatConversationCache.getInstance().getByOpponentId(opponentId);
                if (chatMessage.chat == null) {
                    // if cache for messages is not filled yet
                    chatMessage.chat = ChatConversationCache.getInstance().getObjectById(opponentId);
                }

                if (chatMessage.chat == null) {
                    //if there is no this chat conversation
                    chatMessage.chat = new ChatConversation(opponentId, chatMessage);
                    chatMessage.chat.save();
                } else {

                    chatMessage.chat.addMessage(chatMessage);
                }
            }
        }

        // Saved only when no message with this id is stored, so a redelivered message is not
        // written twice; in that case it is returned still holding its in-memory chat link.
        BaseModel temp = ORM.getById(ChatMessage.class, chatMessage.getId());
        if (temp == null) {
            chatMessage.save();
        }

        return chatMessage;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * A message without text, such as an attachment alone, reads as empty. The Java platform
     * always supports UTF-8, so the empty-string fallback is not reached for that reason.
     */
    public String getText() {
        String tempStr = "";
        try {
            tempStr  = text == null ? "" : URLDecoder.decode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return tempStr;
    }

    /**
     * Stores the URL-encoded form, so "a b" is held as "a+b" and getText returns "a b"; null stays
     * null.
     */
    public ChatMessage setText(String text) {

        try {
            this.text = text == null ? null : URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public ChatMessage setWasRead(Boolean wasRead) {
        this.wasRead = wasRead;
        return this;
    }

    /**
     * Compares the current user's id with the sender's id and returns false when either is
     * missing; isMine instead asks the sender's isCurrentUser.
     */
    public Boolean isSentByMe() {
        if (UserManager.getInstance().getCurrentUser() != null && sender != null) {
            return UserManager.getInstance().getCurrentUser().getId().equals(sender.getId());
        }
        return false;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public User getSender() {
        return sender;
    }

    public ChatMessage setSender(User sender) {
        this.sender = sender;
        return this;
    }

    public User getRecipient() {
        return recipient;
    }

    public ChatMessage setRecipient(User recipient) {
        this.recipient = recipient;
        return this;
    }

    /**
     * Lazily reloads the conversation by chatId, which is needed after save() has cleared the
     * link.
     */
    public ChatConversation getChat() {
        if (chat == null) {
            // when it is not saved in memory
            if (chatId != null) {
                chat = (ChatConversation) ORM.getById(ChatConversation.class, chatId);
            }
        }
        return chat;
    }

    public void setChat(ChatConversation chat) {
        this.chat = chat;
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Integer attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Date getDate() {
        return date;
    }

    public ChatMessage setDate(Date date) {
        this.date = date;
        return this;
    }

    public Boolean getWasRead() {

        // An unknown read state counts as read, so ChatConversation's unread walk stops at such a
        // message.
        if (wasRead == null) {
            return true;
        }
        return wasRead;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return ChatMessageCache.getInstance();
    }

    @Override
    public void save() {
        // The link is turned into chatId and cleared before the base save, so only the id is
        // stored; sender and recipient are saved first.
        if (chat != null) {
            this.chatId = chat.getId();
            chat = null;
        }
        if (this.sender != null) {
            this.sender.save();
        }

        if (this.recipient != null) {
            this.recipient.save();
        }
        super.save();
    }

    @Override
    public int hashCode() {
        // Matches equals, which goes by id, so equal messages share a hash; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two messages without ids are never equal, even the same instance.
        if (this.id == null && ((ChatMessage) obj).id == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChatMessage other = (ChatMessage) obj;
        Long otherId = other.getId();
        // Equal non-null ids make messages equal regardless of date or text; TreeSet ordering uses
        // compareTo instead.
        if (this.id.equals(otherId)) {
            return true;
        } else if (this.id.equals(otherId) && this.date.equals(other.getDate())) {
            return true;
        } else {
            return false;
        }
    }

    public ChatMessage setType(AttachmentType attachmentType) {
        // The non-null placeholder id lets getAttachmentType report the type even when no real id
        // is set; callers that have one overwrite it afterwards.
        setAttachmentId(5);
        // Lower-cases the enum name with a fixed locale, so IMAGE becomes "image", matching the
        // strings getAttachmentType checks under any device locale.
        this.attachmentType = attachmentType.toString().toLowerCase(Locale.US);
        return this;
    }

    public ChatMessage setIsMine(boolean isMine) {
        this.isMine = isMine;
        return this;
    }

    public boolean isMine() {
        // A known sender decides through isCurrentUser; without one the isMine flag is used, and
        // an unset flag counts as mine.
        return sender != null ? sender.isCurrentUser() : isMine == null ? true : isMine.booleanValue();
    }

    public AttachmentType getAttachmentType() {

        // Returns NONE when there is no attachment id or the stored type string is not recognised,
        // such as the initial empty string.
        AttachmentType type = AttachmentType.NONE;

        if (attachmentId == null) {
            type = AttachmentType.NONE;
        } else {
            if (attachmentType.equals("image")) {
                type = AttachmentType.IMAGE;
            } else if (attachmentType.equals("audio")) {
                type = AttachmentType.AUDIO;
            } else if (attachmentType.equals("video")) {
                type = AttachmentType.VIDEO;
            } else if (attachmentType.equals("section_header")) {
                type = AttachmentType.SECTION_HEADER;
            }
        }

        return type;
    }

    public enum AttachmentType {
        NONE, AUDIO, VIDEO, IMAGE, SECTION_HEADER
    }

}
