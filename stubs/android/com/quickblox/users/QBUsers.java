// Stand-in for the QuickBlox SDK's users API (not served here), backed by the in-process store.
package com.quickblox.users;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

public class QBUsers {

    public static void signIn(QBUser user, QBEntityCallbackImpl<QBUser> callback) {
    }
}
