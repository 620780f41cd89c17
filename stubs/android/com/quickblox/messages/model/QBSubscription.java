// Stand-in for the QuickBlox SDK's push subscription (not served here): a device's push token,
// device id and environment. Nothing is ever pushed through it.
package com.quickblox.messages.model;

public class QBSubscription {

    private final String registrationId;
    private final String deviceId;
    private final QBEnvironment environment;

    public QBSubscription(String registrationId, String deviceId, QBEnvironment environment) {
        this.registrationId = registrationId;
        this.deviceId = deviceId;
        this.environment = environment;
    }
}
