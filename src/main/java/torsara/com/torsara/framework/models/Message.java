/*
 * Represents a chat message with text, date, sender, recipient, send and read status, and an
 * optional attachment kind. The attachment kind is kept as a lower-case string plus an id, and
 * getAttachmentType turns that pair back into the enum. Several setters return this so calls can
 * be chained.
 */
package torsara.com.torsara.framework.models;

import java.util.Date;
import java.util.Locale;

import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.abs.BaseModel;

public class Message extends BaseModel<Message>{

	private Date   date;

    private boolean isMine;

	/**
	 * Messages count as read unless set otherwise.
	 */
	private Boolean wasRead = true;

    private Integer sendStatus;

	private Integer attachmentId = null;

	private String attachmentType = "";

	private String  text;

	private User sender;

	private User recipent;

	private Chat chat;

	public Message(){
	    
	}

	public Message(String text) {
		
		this.text = text;
	}

	/**
	 * Sets a non-null attachment id, which getAttachmentType needs before it reads the string, and
	 * stores the enum name in lower case with Locale.US, so SECTION_HEADER becomes section_header
	 * and matches the comparisons there.
	 */
	public Message setType(AttachmentType type) {

		setAttachmentId(5);
		attachmentType = type.toString().toLowerCase(Locale.US);
		return this;
	}

    public Message setIsMine(boolean isMine) {

		this.isMine = isMine;
		return this;
	}

    public boolean isMine() {

        return isMine;
    }

	public AttachmentType getAttachmentType() {

		// Yields NONE when no attachment id is set or the stored string is none of image, audio,
		// video or section_header.
		return attachmentId == null ? AttachmentType.NONE : attachmentType.equals("image")? AttachmentType.IMAGE : attachmentType.equals("audio")? AttachmentType.AUDIO: attachmentType.equals("video")? AttachmentType.VIDEO: attachmentType.equals("section_header")? AttachmentType.SECTION_HEADER: AttachmentType.NONE;
	}

	public String getText() {

		return text;
	}

	public void setText(String text) {

		this.text = text;
	}

	public Boolean getWasRead() {
		
		return wasRead;
	}

	public Message setWasRead(Boolean wasRead) {
		
		this.wasRead = wasRead;
		return this;
	}

	public Integer getSendStatus() {

		return sendStatus;
	}

	public void setSendStatus(Integer sendStatus) {

		this.sendStatus = sendStatus;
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

    public Message setDate(Date date) {

		this.date = date;
		return this;
	}

	public User getSender() {

		return sender;
	}

	public void setSender(User sender) {

		this.sender = sender;
	}

	public User getRecipent() {

		return recipent;
	}

	public void setRecipent(User recipent) {
		
		this.recipent = recipent;
	}

	public Chat getChat() {

		return chat;
	}

	public void setChat(Chat chat) {
		
		this.chat = chat;
	}

    /**
     * Requires a sender; the answer comes from User.isCurrentUser.
     */
    public Boolean wasSentNyMe() {

        return sender.isCurrentUser();
    }

	public enum AttachmentType {
		NONE,
		AUDIO,
		VIDEO,
		IMAGE,
	    SECTION_HEADER;
	}

    @Override
    public BaseCache getInstanceOfCache() {

        return null;
    }
}
