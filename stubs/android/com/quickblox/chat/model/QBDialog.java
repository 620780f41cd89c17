// Stand-in for the QuickBlox SDK's chat dialog (not served here): a private dialog between two
// users, with the send date (seconds) of its last stored message.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.List;

public class QBDialog {

    private final String dialogId;
    private final List<Integer> occupants;
    private long lastMessageDateSent;

    public QBDialog(String dialogId, List<Integer> occupants) {
        this.dialogId = dialogId;
        this.occupants = new ArrayList<>(occupants);
    }

    public String getDialogId() {
        return dialogId;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }
}
