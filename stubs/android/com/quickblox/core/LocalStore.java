// The in-process store behind the QuickBlox stand-ins (the QuickBlox servers can't be reached
// here). One store per JVM: chat accounts, the user this device acts as, dialogs, message history
// and uploaded files. The chat service keeps the live chat logins.
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalStore {

    private static final Map<Integer, QBUser> accounts = new HashMap<>();
    private static Integer currentUserId;
    private static boolean sessionOpen;
    /** Keyed by the two occupants' ids, lower first. */
    private static final Map<String, QBDialog> dialogs = new HashMap<>();
    private static final Map<String, List<QBChatMessage>> history = new HashMap<>();
    private static final Map<Integer, File> files = new HashMap<>();
    private static File filesDir;

    /** Every QuickBlox callback runs on the main looper. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts onSuccess(result, params) when there are no errors, else onError(errors). */
    public static <T> void answer(final QBEntityCallbackImpl<T> callback, final T result, final List<String> errors) {
        post(new Runnable() {
            @Override
            public void run() {
                if (errors == null || errors.isEmpty()) {
                    callback.onSuccess(result, new Bundle());
                } else {
                    callback.onError(errors);
                }
            }
        });
    }

    public static List<String> errors(String error) {
        return new ArrayList<>(Collections.singletonList(error));
    }

    // Sessions and accounts

    public static synchronized Integer currentUserId() {
        return currentUserId;
    }

    public static synchronized void openSession() {
        sessionOpen = true;
    }

    /** Ends the session and its user; false when no session was open. */
    public static synchronized boolean closeSession() {
        if (!sessionOpen) {
            return false;
        }
        sessionOpen = false;
        currentUserId = null;
        return true;
    }

    /**
     * Signs the user in and makes it the user this device acts as. An id seen for the first time
     * opens its account with these credentials; later sign-ins must match them. Returns the errors,
     * empty on success.
     */
    public static synchronized List<String> signIn(QBUser user) {
        if (user == null || user.getId() == null || user.getLogin() == null || user.getLogin().isEmpty()) {
            return errors("A user id and login are required");
        }
        QBUser account = accounts.get(user.getId());
        if (account == null) {
            account = new QBUser(user.getId());
            account.setLogin(user.getLogin());
            account.setPassword(user.getPassword());
            accounts.put(user.getId(), account);
        } else if (!account.getLogin().equals(user.getLogin())
                || (account.getPassword() == null ? user.getPassword() != null : !account.getPassword().equals(user.getPassword()))) {
            return errors("Unauthorized");
        }
        currentUserId = user.getId();
        return new ArrayList<>();
    }

    // Dialogs and history

    /** The private dialog of the two users, made on first use; a copy. */
    public static synchronized QBDialog dialogOf(int userId, int opponentId) {
        String key = Math.min(userId, opponentId) + ":" + Math.max(userId, opponentId);
        QBDialog dialog = dialogs.get(key);
        if (dialog == null) {
            String id = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(dialogs.size() + 1);
            dialog = new QBDialog(id, Arrays.asList(userId, opponentId));
            dialogs.put(key, dialog);
            history.put(id, new ArrayList<QBChatMessage>());
        }
        return copy(dialog);
    }

    /** Keeps a copy of a sent message in its dialog's history; its date is the dialog's last one. */
    public static synchronized void addToHistory(QBChatMessage message) {
        history.get(message.getDialogId()).add(new QBChatMessage(message));
        for (QBDialog dialog : dialogs.values()) {
            if (dialog.getDialogId().equals(message.getDialogId())) {
                dialog.setLastMessageDateSent(message.getDateSent());
            }
        }
    }

    /** The user's dialogs, date_sent read as the last message's date. */
    public static synchronized ArrayList<QBDialog> dialogsOf(Integer userId, QBRequestGetBuilder builder) {
        ArrayList<QBDialog> found = new ArrayList<>();
        List<Long> dates = new ArrayList<>();
        for (QBDialog dialog : dialogs.values()) {
            if (dialog.getOccupants().contains(userId)) {
                found.add(copy(dialog));
                dates.add(dialog.getLastMessageDateSent());
            }
        }
        return select(found, dates, builder);
    }

    /** Copies of the dialog's stored messages, oldest first; null if the user is not in it. */
    public static synchronized ArrayList<QBChatMessage> messagesOf(String dialogId, Integer userId, QBRequestGetBuilder builder) {
        QBDialog dialog = null;
        for (QBDialog d : dialogs.values()) {
            if (d.getDialogId().equals(dialogId)) {
                dialog = d;
            }
        }
        if (dialog == null || !dialog.getOccupants().contains(userId)) {
            return null;
        }
        ArrayList<QBChatMessage> found = new ArrayList<>();
        List<Long> dates = new ArrayList<>();
        for (QBChatMessage message : history.get(dialogId)) {
            found.add(new QBChatMessage(message));
            dates.add(message.getDateSent());
        }
        return select(found, dates, builder);
    }

    /**
     * Applies the builder to items in ascending date order: gte("date_sent"), sortDesc("date_sent")
     * and the page limit. Other fields are not kept here.
     */
    private static <T> ArrayList<T> select(ArrayList<T> items, final List<Long> dates, QBRequestGetBuilder builder) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        final boolean desc = builder != null && "date_sent".equals(builder.getSortDesc());
        Collections.sort(order, (a, b) -> desc ? Long.compare(dates.get(b), dates.get(a)) : Long.compare(dates.get(a), dates.get(b)));
        Object bound = builder != null ? builder.getGte("date_sent") : null;
        int limit = builder != null ? builder.getPagesLimit() : 0;
        ArrayList<T> selected = new ArrayList<>();
        for (int i : order) {
            if (bound != null && dates.get(i) < ((Number) bound).longValue()) {
                continue;
            }
            if (limit > 0 && selected.size() == limit) {
                break;
            }
            selected.add(items.get(i));
        }
        return selected;
    }

    private static QBDialog copy(QBDialog dialog) {
        QBDialog copy = new QBDialog(dialog.getDialogId(), dialog.getOccupants());
        copy.setLastMessageDateSent(dialog.getLastMessageDateSent());
        return copy;
    }

    // Files

    /** Copies the file into the store under a new id; its public URL is a file:// URL. */
    public static synchronized QBFile storeFile(File file) throws IOException {
        if (filesDir == null) {
            filesDir = Files.createTempDirectory("quickblox-content").toFile();
        }
        int id = files.size() + 1;
        File stored = new File(filesDir, "file" + id);
        Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        files.put(id, stored);
        return fileOf(id);
    }

    /** The stored file's id and URL, or null for an unknown id. */
    public static synchronized QBFile fileOf(int id) {
        File stored = files.get(id);
        return stored == null ? null : new QBFile(id, "file://" + stored.getAbsolutePath());
    }

    /** The stored file, or null for an unknown id. */
    public static synchronized File contentOf(int id) {
        return files.get(id);
    }
}
