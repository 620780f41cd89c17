// Stand-in for the QuickBlox SDK's chat attachment (not served here): a type ("image", "audio")
// and the id of an uploaded file.
package com.quickblox.chat.model;

public class QBAttachment {

    private final String type;
    private String id;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
