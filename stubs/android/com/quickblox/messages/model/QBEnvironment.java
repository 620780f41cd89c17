// Stand-in for the QuickBlox SDK's push environment (not served here).
package com.quickblox.messages.model;

public enum QBEnvironment {
    PRODUCTION
}
