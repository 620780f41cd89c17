// Stand-in for the QuickBlox SDK's content (file) API (not served here), backed by the in-process
// store.
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBEntityCallbackImpl;

import java.io.File;
import java.io.InputStream;

public class QBContent {

    public static void uploadFileTask(File file, boolean isPublic, String tags, QBEntityCallbackImpl<QBFile> callback) {
    }

    public static void getFile(int fileId, QBCallbackImpl callback) {
    }

    public static void downloadFileTask(int fileId, QBEntityCallbackImpl<InputStream> callback) {
    }
}
