// Stand-in for the QuickBlox SDK's request failure (not served here).
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
