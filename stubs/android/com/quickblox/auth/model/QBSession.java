// Stand-in for the QuickBlox SDK's session (not served here).
package com.quickblox.auth.model;

public class QBSession {

    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    /** The signed-in user's id, or null for a session without a user. */
    public Integer getUserId() {
        return userId;
    }
}
