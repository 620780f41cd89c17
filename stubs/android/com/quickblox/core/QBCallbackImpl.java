// Stand-in for the QuickBlox SDK's older result callback (not served here): called once, on the
// main looper, with the request's Result.
package com.quickblox.core;

import com.quickblox.core.result.Result;

public class QBCallbackImpl {

    public void onComplete(Result result) {
    }
}
