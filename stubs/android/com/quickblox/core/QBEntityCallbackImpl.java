// Stand-in for the QuickBlox SDK's entity callback (not served here). Every QuickBlox stand-in
// answers on the main looper with exactly one of these methods: onSuccess(result, params) for
// requests that yield something, onSuccess() for those that don't, onError(errors) otherwise.
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> {

    public void onSuccess(T result, Bundle params) {
    }

    public void onSuccess() {
    }

    public void onError(List<String> errors) {
    }
}
