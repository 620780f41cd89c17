// Stand-in for the QuickBlox SDK's chat message (not served here). A new message already holds a
// unique alphanumeric (base-36) id, which every copy keeps. The sender, recipient, dialog and send
// date (seconds) are set by the chat store when the message is sent.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QBChatMessage {

    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() * 1000);

    private final String id;
    private String body;
    private String dialogId;
    private Integer senderId;
    private Integer recipientId;
    private long dateSent;
    private boolean markable;
    private final Map<String, String> properties = new HashMap<>();
    private final ArrayList<QBAttachment> attachments = new ArrayList<>();

    public QBChatMessage() {
        id = Long.toString(nextId.getAndIncrement(), 36);
    }

    /** A copy with the same id, fields, properties and attachments. */
    public QBChatMessage(QBChatMessage other) {
        id = other.id;
        body = other.body;
        dialogId = other.dialogId;
        senderId = other.senderId;
        recipientId = other.recipientId;
        dateSent = other.dateSent;
        markable = other.markable;
        properties.putAll(other.properties);
        for (QBAttachment attachment : other.attachments) {
            QBAttachment copy = new QBAttachment(attachment.getType());
            copy.setId(attachment.getId());
            attachments.add(copy);
        }
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    /** Nothing here marks a message read, so every message is unread. */
    public boolean isRead() {
        return false;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }
}
