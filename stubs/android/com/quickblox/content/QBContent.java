// Stand-in for the QuickBlox SDK's content (file) API (not served here), backed by the in-process
// store: an upload gets a new id and a file:// public URL; a download streams the stored bytes.
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.content.result.QBFileResult;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBEntityCallbackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QBContent {

    public static void uploadFileTask(File file, boolean isPublic, String tags, QBEntityCallbackImpl<QBFile> callback) {
        try {
            LocalStore.answer(callback, LocalStore.storeFile(file), null);
        } catch (IOException e) {
            LocalStore.answer(callback, null, LocalStore.errors("Can't read " + file));
        }
    }

    public static void getFile(int fileId, final QBCallbackImpl callback) {
        QBFile file = LocalStore.fileOf(fileId);
        final QBFileResult result = new QBFileResult(file, file != null ? null : LocalStore.errors("No file " + fileId));
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }

    public static void downloadFileTask(int fileId, QBEntityCallbackImpl<InputStream> callback) {
        File file = LocalStore.contentOf(fileId);
        try {
            if (file == null) {
                LocalStore.answer(callback, null, LocalStore.errors("No file " + fileId));
            } else {
                LocalStore.answer(callback, new FileInputStream(file), null);
            }
        } catch (IOException e) {
            LocalStore.answer(callback, null, LocalStore.errors("Can't read file " + fileId));
        }
    }
}
