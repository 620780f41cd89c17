// Stand-in for the QuickBlox SDK's push subscriptions (not served here): answers with the device's
// subscription; nothing is ever pushed through QuickBlox here.
package com.quickblox.messages;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBMessages {

    public static void subscribeToPushNotificationsTask(String registrationId, String deviceId,
            QBEnvironment environment, QBEntityCallbackImpl<ArrayList<QBSubscription>> callback) {
        ArrayList<QBSubscription> subscriptions = new ArrayList<>();
        subscriptions.add(new QBSubscription(registrationId, deviceId, environment));
        LocalStore.answer(callback, subscriptions, null);
    }
}
