// Stand-in for the QuickBlox SDK's sessions (not served here), backed by the in-process store.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;

public class QBAuth {

    /** Opens a session; it carries the signed-in user, if any. */
    public static void createSession(QBEntityCallbackImpl<QBSession> callback) {
        LocalStore.openSession();
        LocalStore.answer(callback, new QBSession(LocalStore.currentUserId()), null);
    }

    /** Ends the session and signs its user out; synchronous. */
    public static void deleteSession() throws QBResponseException {
        if (!LocalStore.closeSession()) {
            throw new QBResponseException("No session");
        }
    }
}
