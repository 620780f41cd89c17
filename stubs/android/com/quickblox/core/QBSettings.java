// Stand-in for the QuickBlox SDK's settings (not served here): keeps the application credentials.
// The in-process replacement needs no credentials, so nothing checks them.
package com.quickblox.core;

public class QBSettings {

    private static final QBSettings instance = new QBSettings();

    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;

    public static QBSettings getInstance() {
        return instance;
    }

    public void fastConfigInit(String applicationId, String authorizationKey, String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
    }
}
