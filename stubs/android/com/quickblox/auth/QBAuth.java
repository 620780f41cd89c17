// Stand-in for the QuickBlox SDK's sessions (not served here), backed by the in-process store.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;

public class QBAuth {

    public static void createSession(QBEntityCallbackImpl<QBSession> callback) {
    }

    public static void deleteSession() throws QBResponseException {
    }
}
