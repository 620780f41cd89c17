// Stand-in for the QuickBlox SDK's request result (not served here).
package com.quickblox.core.result;

import java.util.ArrayList;
import java.util.List;

public class Result {

    private final List<String> errors;

    public Result(List<String> errors) {
        this.errors = errors != null ? errors : new ArrayList<String>();
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
