package torsara.com.torsara.framework.helpers;

import com.quickblox.chat.model.QBChatMessage;

/**
 * QuickBlox chat helpers for the map prototype screen (MainActivity).
 */
public class QuickbloxHelper {

    /**
     * A new markable message kept in the dialog's history, as QuickBloxManager sends them.
     */
    public QBChatMessage createChatMessage() {
        QBChatMessage message = new QBChatMessage();
        message.setMarkable(true);
        message.setProperty("save_to_history", "1");
        return message;
    }
}
