// Stand-in for the QuickBlox SDK's file request result (not served here).
package com.quickblox.content.result;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.result.Result;

import java.util.List;

public class QBFileResult extends Result {

    private final QBFile file;

    public QBFileResult(QBFile file, List<String> errors) {
        super(errors);
        this.file = file;
    }

    public QBFile getFile() {
        return file;
    }
}
