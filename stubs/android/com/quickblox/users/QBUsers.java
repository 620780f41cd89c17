// Stand-in for the QuickBlox SDK's users API (not served here), backed by the in-process store.
package com.quickblox.users;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class QBUsers {

    /** Signs the user in (see LocalStore.signIn) and answers with the account, without password. */
    public static void signIn(QBUser user, QBEntityCallbackImpl<QBUser> callback) {
        List<String> errors = LocalStore.signIn(user);
        QBUser account = null;
        if (errors.isEmpty()) {
            account = new QBUser(user.getId());
            account.setLogin(user.getLogin());
        }
        LocalStore.answer(callback, account, errors);
    }
}
