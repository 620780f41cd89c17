/*
 * Backs a chat list view in which each row is a ChatMessage, and the message's attachment type
 * chooses the row layout. One of those types is a section-header row that the adapter itself
 * inserts above the block of unread incoming messages, and a PinnedSectionListView can pin it. The
 * message list comes from a ChatConversation, either in the constructor or through the reload and
 * add methods. Most of those methods resolve the list on a background AsyncTask, then rebuild the
 * header and notify on the main thread. Binding a row marks its message read and caches incoming
 * images and audio in the app cache directory, downloading them from QuickBlox when absent. Audio
 * plays through the mediaPlayer field, which the inner Player task prepares off the main thread,
 * while the player* fields, onStopAction and shouldUpdate tie the playing sound to the row showing
 * its icon and progress.
 */
package torsara.com.torsara.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.content.result.QBFileResult;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.result.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.ui.activities.BigScreenActivity;
import torsara.com.torsara.ui.custom_views.PinnedSectionListView;

public class ChatListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Set by each new Player. When playback stops or another sound starts, it stops the player and
     * restores the play icon and zero progress on the row of the message that was playing; callers
     * run it once and then null it.
     */
    private Action onStopAction;
    /**
     * The message whose sound was last handed to a Player. isCurrentSound compares rows against
     * it, and the progress runnable keeps rescheduling itself only while its own message still
     * equals this one.
     */
    private ChatMessage playerCurrentMessage;
    /**
     * Holder of the row that started the current sound. Because rows are recycled, this holder may
     * later be bound to another message, which is why getView toggles shouldUpdate.
     */
    ViewHolderItem playerViewHolder;
    /**
     * Replaced by a new MediaPlayer only when a Player is given a different source than
     * currentPlayedSound, so replaying the same source reuses this instance after stop and reset.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Source string last passed to a Player, used to decide whether a fresh MediaPlayer is needed.
     */
    private String currentPlayedSound;
    /**
     * Lets the progress runnable write the player position into playerViewHolder only while that
     * holder still shows the playing message. getView sets it false when the holder is rebound to
     * another message, and completion clears it.
     */
    private boolean shouldUpdate = false;
    /**
     * Created lazily by the first run of the progress runnable, which runs on the main thread
     * because onPostExecute posts it there, so later postDelayed calls also land on the main
     * thread.
     */
    private Handler mainHandler;

    public static final String SUFFIX = ".jpg";
    public static final String PREFIX = "testFile";
    private boolean isWithHeader;
    /**
     * Only when true does isItemViewTypePinned report header rows as pinned.
     */
    private boolean isPinned = false;

    /**
     * Caches the row's child views so recycled rows skip findViewById. Any field stays null when
     * the inflated layout lacks that id, because findViewById returns null, so text-only and
     * header layouts leave several fields empty.
     */
    public static class ViewHolderItem {
        TextView name;
        TextView text;
        TextView date;
        TextView sectionHeader;
        ProgressBar progress;
        ProgressBar downloadProgress;
        LinearLayout layout;
        ImageView pic;
    }

    private Context context;
    private List<ChatMessage> messages;
    private ChatConversation chatConversation;

    /**
     * Takes the conversation's message list only if it has messages; otherwise messages stays null
     * and getCount returns 0 until a reload or add method supplies a list.
     */
    public ChatListAdapter(Context context, ChatConversation chatConversation, boolean isPinned) {
        super();
        this.context = context;
        this.isPinned = isPinned;
        if (chatConversation != null && chatConversation.hasChatMessages()){
            this.messages = chatConversation.getChatMessages();
        }
        setForHeaders();
    }

    /**
     * Rebuilds the single unread header in place on the messages list. It first removes the header
     * nearest the end, then adds one only when the newest message is incoming and unread. Example:
     * for [mine A, read B, unread C, unread D] the backward scan passes D and C, stops at B at
     * index 1, and inserts the header at index 2, giving [A, B, header, C, D]. If every message is
     * incoming and unread, nothing matches and no header is added.
     */
    private void setForHeaders() {
        if (messages != null) {
            int i;
            // Scans from the end and stops after the first removal, so at most one header is
            // removed per call.
            for (i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getAttachmentType() == ChatMessage.AttachmentType.SECTION_HEADER) {
                    messages.remove(i);
                    isWithHeader = false;
                    break;
                }
            }
            if (messages != null && !messages.isEmpty() && !messages.get(messages.size() - 1).isMine()
                    && (messages.get(messages.size() - 1).isMine() || !messages.get(messages.size() - 1).getWasRead())) {
                // we don't have a header
                for (i = messages.size()-1; i >= 0; i--){
                    // Java binds && tighter than ||, so this reads as mine, or (incoming and
                    // read), which finds the last message that is not part of the unread tail.
                    if (messages.get(i).isMine() || !messages.get(i).isMine() && messages.get(i).getWasRead()){
                        // Inserting after index i puts the header directly above the unread tail.
                        // This shifts later rows by one, so the loop must break right away.
                        messages.add(i + 1, new ChatMessage().setType(ChatMessage.AttachmentType.SECTION_HEADER));
                        isWithHeader = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // ListView view types here are AttachmentType ordinals, so only header rows can be pinned,
        // and only when the adapter was built with isPinned true.
        return viewType == ChatMessage.AttachmentType.SECTION_HEADER.ordinal() && isPinned;
    }

    /**
     * Replaces the list reference and re-derives the header, which mutates the passed list by
     * removing or inserting a header row.
     */
    public void reloadMessages(List<ChatMessage> chatMessages) {
        this.messages = chatMessages;
        setForHeaders();
        notifyDataSetChanged();
    }
    public void reload() {
        setForHeaders();
        notifyDataSetChanged();
    }

    /**
     * Loads the conversation's list on a background thread and returns nothing through the task;
     * the header rebuild and notify then run in onPostExecute on the main thread. A conversation
     * without messages keeps the previous list.
     */
    public void reloadConversation(final ChatConversation currentChatConversations) {

        new AsyncTask<Void, Void, List<ChatMessage>>() {

            @Override
            protected List<ChatMessage> doInBackground(Void... voids) {
                chatConversation = currentChatConversations;
                if (chatConversation != null && chatConversation.hasChatMessages()){
                    messages = chatConversation.getChatMessages();
                }
                return null;
            }
            @Override
            protected void onPostExecute(List<ChatMessage> messages) {
                // The messages parameter here is always null and shadows the field; the field
                // assigned in doInBackground is what setForHeaders and the notify use.
                setForHeaders();
                notifyDataSetChanged();
            }
        }.execute(null, null, null);
    }

    @Override
    public int getCount() {
        return (messages != null ? messages.size() : 0);
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie below this count, and the
        // types are the AttachmentType ordinals.
        return ChatMessage.AttachmentType.values().length;
    }


    @Override
    public int getItemViewType(int position) {
        // Throws if messages is null, but ListView only calls this for positions below getCount,
        // which is 0 in that case.
        return messages.get(position).getAttachmentType().ordinal();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id moves to another message whenever a header is inserted
        // or removed above it.
        return position;
    }

    /**
     * Builds or recycles a row whose layout matches the message type, then binds sender name,
     * bubble side and colours, type-specific content, date and a click handler. Incoming images
     * and audio are read from or downloaded into cache files named "image" or "audio" plus the
     * attachment id. Binding also marks the message read. VIDEO rows reuse the image layout but
     * get no image loading or click action here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolderItem viewHolder = null;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == ChatMessage.AttachmentType.NONE.ordinal()) {
                convertView = vi.inflate(R.layout.item_text_chat, parent, false);
            } else if (type == ChatMessage.AttachmentType.IMAGE.ordinal()) {
                convertView = vi.inflate(R.layout.item_chat_image, parent, false);
            } else if (type == ChatMessage.AttachmentType.VIDEO.ordinal()) {
                convertView = vi.inflate(R.layout.item_chat_image, parent, false);
            } else if (type == ChatMessage.AttachmentType.AUDIO.ordinal()) {
                convertView = vi.inflate(R.layout.item_chat_sound, parent, false);
            } else if (type == ChatMessage.AttachmentType.SECTION_HEADER.ordinal()) {
                convertView = vi.inflate(R.layout.item_chat_section_header, parent, false);
            } else {
                convertView = vi.inflate(R.layout.item_chat_section_header, parent, false);
            }
            // Not every layout has every id, so fields may be null; later steps null-check name,
            // text, date and pic but use layout, progress and sectionHeader directly for the types
            // that have them.
            viewHolder = new ViewHolderItem();
            viewHolder.name = (TextView)convertView.findViewById(R.id.user_name);
            viewHolder.text = (TextView)convertView.findViewById(R.id.chat_text);
            viewHolder.date = (TextView)convertView.findViewById(R.id.chat_date);
            viewHolder.layout = (LinearLayout)convertView.findViewById(R.id.chat_layout);
            viewHolder.progress = (ProgressBar)convertView.findViewById(R.id.progressBar);
            viewHolder.pic = (ImageView)convertView.findViewById(R.id.chat_pic);
            viewHolder.sectionHeader = (TextView) convertView.findViewById(R.id.section_header);
            viewHolder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.download_progress);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps its old texts until they are cleared here, since several
            // branches below only set text when a value exists.
            viewHolder = (ViewHolderItem) convertView.getTag();
            if (viewHolder != null){
                if (viewHolder.name != null){
                    viewHolder.name.setText("");
                }
                if (viewHolder.text != null){
                    viewHolder.text.setText("");
                }
                if (viewHolder.date != null){
                    viewHolder.date.setText("");
                }
            }
        }

        if (viewHolder != null) {
            final ChatMessage currentItem = getItem(position);
            if (currentItem.getAttachmentType().equals(ChatMessage.AttachmentType.SECTION_HEADER)) {
                viewHolder.sectionHeader.setVisibility(View.VISIBLE);
                // The rows after the header are the unread ones. With the five-row example above
                // and the header at index 2, 5 - 2 - 1 = 2, so the plural text is shown prefixed
                // with 2; exactly one row shows the singular text.
                if (getCount() - position - 1 == 1) {
                    viewHolder.sectionHeader.setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_new_message));
                } else if (getCount() - position - 1 == 0) {
                    // no new messages below the header, leave the text as is
                } else {
                    viewHolder.sectionHeader.setText((getCount() - position - 1) + TorsaraApplication.getContext().getString(R.string.hardcoded_string_new_messages));
                }
            } else {
                if (currentItem.isMine()) {
                    viewHolder.name.setVisibility(View.GONE);
                }else {
                    viewHolder.name.setVisibility(View.VISIBLE);
                    if (viewHolder.name != null && currentItem.getSender() != null) {
                        viewHolder.name.setText(currentItem.getSender().getName());
                    }
                }
                // Gravity is set on the existing params object here and reapplied with
                // setLayoutParams further down, so the bubble moves to the right for own messages
                // and to the left for others.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.layout.getLayoutParams();

                if (currentItem.isMine()) {
                    viewHolder.layout.setBackgroundResource(R.drawable.img_chat_bubble_blue);
                    lp.gravity = Gravity.RIGHT;
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.white));
                    if (viewHolder.text != null) {
                        viewHolder.text.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    viewHolder.layout.setBackgroundResource(R.drawable.img_chat_bubble_gray);
                    lp.gravity = Gravity.LEFT;
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.chat_black_color));
                    if (viewHolder.text != null) {
                        viewHolder.text.setTextColor(context.getResources().getColor(R.color.chat_black_color));
                    }
                }
                // For audio rows, text holds a source only for own messages. Incoming audio is
                // found through the cached file instead, and a row shows the pause icon only while
                // the player is running this exact message.
                if (type == ChatMessage.AttachmentType.AUDIO.ordinal()) {
                    if (currentItem.getText() != null) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && isCurrentSound(currentItem)) {
                            viewHolder.pic.setImageResource(currentItem.isMine() ? R.drawable.btn_pause_chat_white : R.drawable.btn_pause_chat);
                            viewHolder.progress.setProgress(mediaPlayer.getCurrentPosition());
                        } else {
                            viewHolder.pic.setImageResource(currentItem.isMine() ? R.drawable.btn_play_chat_white : R.drawable.btn_play_chat);
                            viewHolder.progress.setProgress(0);
                        }

                        // Runs only when this recycled holder is the one the player writes
                        // progress into, so the runnable keeps updating it while it shows the
                        // playing message and stops once it shows another.
                        if (viewHolder.equals(playerViewHolder)){
                            if (currentItem.equals(playerCurrentMessage)){
                                shouldUpdate = true;
                            } else {
                                shouldUpdate = false;
                            }
                        }
                        // Any failure reading the duration, such as missing metadata making
                        // parseLong throw, leaves "00:00". Incoming audio that is not cached yet
                        // shows the touch-to-play text instead.
                        String duration = "00:00";
                        try {
                            if (currentItem.isMine()) {
                                duration = getDuration(currentItem.getText());
                            } else {
                                final File outputDir = TorsaraApplication.getContext().getCacheDir();
                                final File audioFile = new File(outputDir, "audio" + currentItem.getAttachmentId());
                                if (audioFile.exists()) {
                                    duration = getDuration(audioFile.getPath());
                                } else {
                                    duration = TorsaraApplication.getContext().getString(R.string.hardcoded_string_touch_to_play);
                                }
                            }
                        } catch (Exception e) {
                        }
                        viewHolder.text.setText(duration);
                    }
                } else if (type == ChatMessage.AttachmentType.IMAGE.ordinal()) {
                    if (currentItem.getText() != null) {
                        // Clears a recycled image, and the file it waited for, before the
                        // asynchronous load.
                        viewHolder.pic.setImageResource(0);
                        viewHolder.pic.setTag(null);
                        if (currentItem.isMine()) {
                            new ImageLoaderUtils().loadImageWithUrlVerify(currentItem.getText(), viewHolder.pic);
                        } else {
                            final File outputDir = TorsaraApplication.getContext().getCacheDir();
                            final File imageFile = new File(outputDir, "image" + currentItem.getAttachmentId());
                            if (imageFile.exists()) {
                                // Once cached, the text is rewritten to the local file URI, so
                                // later binds and the big-screen intent use the local copy. A
                                // download of this file still running shows here when done.
                                viewHolder.pic.setTag(imageFile.getPath());
                                currentItem.setText("file://" + imageFile.getPath());
                                new ImageLoaderUtils().loadImageWithUrlVerify("file://" + imageFile.getPath(), viewHolder.pic);
                            } else {
                                // An empty placeholder file is created right away, so a rebind
                                // during the download takes the exists branch instead of starting
                                // a second download.
                                try {
                                    imageFile.createNewFile();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // The tag records which file this ImageView is waiting for. The
                                // callback below draws only if the tag still matches, so a
                                // recycled row never gets another message's bitmap.
                                viewHolder.pic.setTag(imageFile.getPath());
                                final ViewHolderItem vhi = viewHolder;
                                QBContent.getFile(currentItem.getAttachmentId(), new QBCallbackImpl() {
                                    @Override
                                    public void onComplete(Result result) {
                                        if (result.isSuccess()) {
                                            QBFileResult fileResult = (QBFileResult) result;
                                            QBFile file = fileResult.getFile();
                                            String fileURL = file.getPublicUrl();
                                            new ImageLoaderUtils().loadImage(fileURL, new TAction<Bitmap>() {
                                                @Override
                                                public void execute(final Bitmap bitmap) {
                                                    if (imageFile.getPath().equals(vhi.pic.getTag())){
                                                        vhi.pic.setImageBitmap(bitmap);
                                                    }
                                                    // The text is switched to the local URI and the
                                                    // bitmap written to the placeholder file in every
                                                    // case, even when the row has since been recycled to
                                                    // another message.
                                                    currentItem.setText("file://" + imageFile.getPath());
                                                    FileOutputStream out = null;
                                                    try {
                                                        out = new FileOutputStream(imageFile);
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        // PNG is a lossless format, the compression factor (100) is ignored
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        try {
                                                            if (out != null) {
                                                                out.close();
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // Nothing came, so the next bind downloads again.
                                            imageFile.delete();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (viewHolder.text != null && currentItem.getText() != null) {
                        viewHolder.text.setText(currentItem.getText());
                    }
                }

                if (viewHolder.date != null) {
                    try {
                        if (currentItem != null) {
                            viewHolder.date.setText(DateUtils.getChatTimestamp(currentItem.getDate()));
                        } else {
                            viewHolder.date.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                viewHolder.layout.setLayoutParams(lp);

                // listener for playing audio or opening the image
                if (viewHolder.pic != null) {
                    final ViewHolderItem item = viewHolder;
                    viewHolder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (type == ChatMessage.AttachmentType.AUDIO.ordinal()) {
                                if (currentItem.getText() != null) {
                                    // Starts playback when nothing is playing or a different sound
                                    // is playing; otherwise the else branch stops the current
                                    // sound, so tapping the playing row toggles it off.
                                    if (!mediaPlayer.isPlaying() || (mediaPlayer.isPlaying() && !isCurrentSound(currentItem))) {
                                        // Resets the previously playing row's icon and progress
                                        // before the new Player replaces onStopAction.
                                        if (mediaPlayer.isPlaying() && onStopAction != null){
                                            onStopAction.execute();
                                            onStopAction = null;
                                        }
                                        if (currentItem.isMine()) {
                                            // For own audio, text is used directly as the
                                            // MediaPlayer source.
                                            new Player(item, currentItem).execute(currentItem.getText());
                                            item.pic.setImageResource(!currentItem.isMine() ? R.drawable.btn_pause_chat : R.drawable.btn_pause_chat_white);
                                        } else {
                                            final File outputDir = TorsaraApplication.getContext().getCacheDir();
                                            final File audioFile = new File(outputDir, "audio" + currentItem.getAttachmentId());
                                            if (audioFile.exists()) {
                                                item.pic.setImageResource(!currentItem.isMine() ? R.drawable.btn_pause_chat : R.drawable.btn_pause_chat_white);
                                                new Player(item, currentItem).execute("file://" + Uri.decode(audioFile.getAbsolutePath()));
                                            } else {
                                                // here we should load file from QB & catch ID to get & play it
                                                item.text.setText("טוען...");
                                                item.pic.setImageResource(!currentItem.isMine() ? R.drawable.btn_pause_chat : R.drawable.btn_pause_chat_white);
                                                // Not cached yet: the row shows a placeholder text
                                                // and the pause icon while the attachment streams
                                                // in. QuickBloxManager.downloadFile then writes it
                                                // to the cache file, and the callback fills in the
                                                // duration and starts playback.
                                                QBContent.downloadFileTask(currentItem.getAttachmentId(), new QBEntityCallbackImpl<InputStream>() {
                                                    @Override
                                                    public void onSuccess(InputStream inputStream, Bundle params) {
                                                        QuickBloxManager.downloadFile(inputStream, audioFile, new TAction<String>() {
                                                            @Override
                                                            public void execute(String filePath) {
                                                                String duration = getDuration(audioFile.getPath());
                                                                item.text.setText(duration);
                                                                item.pic.setImageResource(currentItem.isMine() ? R.drawable.btn_pause_chat_white : R.drawable.btn_pause_chat);
                                                                new Player(item, currentItem).execute("file://" + Uri.decode(filePath));
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        if (mediaPlayer.isPlaying() && isCurrentSound(currentItem)) {
                                            if (onStopAction != null){
                                                onStopAction.execute();
                                                onStopAction = null;
                                            }
                                            // stop followed by reset returns the player to its
                                            // idle state, so the next Player can call
                                            // setDataSource on it again.
                                            mediaPlayer.stop();
                                            mediaPlayer.reset();
                                        }
                                    }
                                }
                            } else if (type == ChatMessage.AttachmentType.IMAGE.ordinal()) {
                                Intent intent = new Intent();
                                intent.putExtra("image_path_extra", currentItem.getText());
                                intent.putExtra("image_attachment_id", currentItem.getAttachmentId());
                                // Casts context to Activity, so the adapter must be built with an
                                // Activity context for image taps to work.
                                BigScreenActivity.start((Activity) context, BigScreenActivity.class, intent);
                            }
                        }
                    });
                }
                // Only unread messages reach setAsyncWasRead, and it flips the flag at once, so
                // each message is saved at most once from here.
                if (!currentItem.getWasRead()){
                    // need to set as read in the background all that messages which are not read
                    setAsyncWasRead(currentItem);
                }
            }
        } else {
            // Reached only when a recycled view carries no ViewHolderItem tag; an empty Button is
            // returned in place of a row.
            convertView = new Button(context);
        }

        return convertView;
    }

    /**
     * Compares by equals against the last message given to a Player, which is null before any
     * playback.
     */
    private boolean isCurrentSound(ChatMessage currentItem) {
        return playerCurrentMessage != null && currentItem.equals(playerCurrentMessage);
    }

    /**
     * The read flag is set on the calling main thread so later binds skip this message at once,
     * and only the save runs in the background.
     */
    private void setAsyncWasRead(final ChatMessage currentItem) {
        currentItem.setWasRead(true);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                currentItem.save();
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute(null, null, null);
    }

    /**
     * The message is used only for its chat id, to find the conversation and its list in
     * ChatConversationCache; it is not inserted here. A refresh follows only when a list was
     * found.
     */
    public void addMessage(final ChatMessage message) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean shouldRefresh = false;
                // chatConversation is kept once set, so a later message from another chat still
                // resolves against the first conversation found.
                if (message != null && message.getChatId() != null) {
                    if (chatConversation == null) {
                        chatConversation = ChatConversationCache.getInstance().getByOpponentId(message.getChatId());
                    }
                    if (chatConversation != null) {
                        if (messages == null && !chatConversation.hasChatMessages()) {
                            messages = ChatConversationCache.getInstance().getByOpponentId(message.getChatId()).getChatMessages();
                        } else if (messages == null && chatConversation.hasChatMessages()) {
                            messages = chatConversation.getChatMessages();
                        }
                        if (messages != null) {
                            shouldRefresh = true;
                        }
                    }
                }
                return shouldRefresh;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    setForHeaders();
                    notifyDataSetChanged();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Adds the message to both the conversation and the adapter list unless the list already
     * contains it. A duplicate still triggers a refresh. The adapter's list is set and changed on
     * the main thread only, right before the notify.
     */
    public void addIntoMessages(final ChatMessage message) {
        new AsyncTask<Void, Void, List<ChatMessage>>() {
            @Override
            protected List<ChatMessage> doInBackground(Void... voids) {
                List<ChatMessage> list = messages;
                if (message != null && message.getChatId() != null) {
                    if (chatConversation == null) {
                        chatConversation = ChatConversationCache.getInstance().getByOpponentId(message.getChatId());
                    }
                    if (chatConversation != null) {
                        if (list == null && !chatConversation.hasChatMessages()) {
                            list = ChatConversationCache.getInstance().getByOpponentId(message.getChatId()).getChatMessages();
                        } else if (list == null && chatConversation.hasChatMessages()) {
                            list = chatConversation.getChatMessages();
                        }
                        if (list != null && !list.contains(message)) {
                            chatConversation.addMessage(message);
                        }
                        return list;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ChatMessage> list) {
                // Duplicates are skipped by contains, which uses ChatMessage equals. Only the
                // header is removed afterwards, so no new unread header appears until
                // setForHeaders runs again through a reload.
                if (list != null) {
                    messages = list;
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                    for (int i = messages.size()-1; i >= 0; i--){
                        if (messages.get(i).getAttachmentType() == ChatMessage.AttachmentType.SECTION_HEADER){
                            messages.remove(i);
                            isWithHeader = false;
                            break;
                        }
                    }

                    notifyDataSetChanged();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Replaces the adapter's list with the cached conversation's current list for the message's
     * chat, then rebuilds the header on the main thread.
     */
    public void addSyncedMessage(final ChatMessage message) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean shouldRefresh = false;
                if (message != null && message.getChatId() != null) {
                    ChatConversation conversation = ChatConversationCache.getInstance().getByOpponentId(message.getChatId());
                    // Assumes the cache holds a conversation for this chat id; a missing one
                    // throws a NullPointerException inside the background task.
                    messages = conversation.getChatMessages();
                    shouldRefresh = true;
                }
                return shouldRefresh;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    setForHeaders();
                    notifyDataSetChanged();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Reads the duration in milliseconds and formats it as two-digit fields. Under an hour the
     * format is minutes:seconds, for example 75000 ms gives 75 s, so "01:15". From an hour on it
     * becomes hours:minutes with the seconds dropped, for example 3725000 ms gives 3725 s, so hr
     * 1, min 1 and "01:01". A source without duration metadata makes parseLong throw.
     */
    private String getDuration(String data) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(data);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long dur = Long.parseLong(duration);
        dur = dur/1000;
        long hr =dur / 3600 ;
        long min = (dur - hr * 3600) / 60;
        long sec = dur - (hr * 3600 + min * 60);
        String hours, min_str,sec_str;
        if (hr>0){
            hours = String.format("%02d", hr);
            min_str = String.format("%02d", min);
            return hours + ":" + min_str ;
        }else {
            min_str = String.format("%02d", min);
            sec_str = String.format("%02d", sec);
            return min_str + ":" + sec_str;

        }
    }

    /**
     * Prepares the shared player on a background thread and starts it on the main thread. The
     * constructor, run on the caller's thread before execute, points the shared player state at
     * this row and message and installs the matching onStopAction.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        Runnable progressBarUpdateRunnable;
        ChatMessage innerMessage;

        public Player(ViewHolderItem item, ChatMessage currentMessage) {
            playerViewHolder = item;
            playerCurrentMessage = currentMessage;
            innerMessage = currentMessage;
            if (progressBarUpdateRunnable != null && mainHandler != null) {
                mainHandler.removeCallbacks(progressBarUpdateRunnable);
            }
            // Captures the adapter fields rather than this Player's arguments, so running it later
            // acts on whichever row and message the latest Player registered.
            onStopAction = new Action() {
                @Override
                public void execute() {
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    if (isCurrentSound(playerCurrentMessage)){
                        playerViewHolder.pic.setImageResource(playerCurrentMessage.isMine() ? R.drawable.btn_play_chat_white : R.drawable.btn_play_chat);
                        playerViewHolder.progress.setProgress(0);
                    }

                }
            };
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isPrepated;
            try {
                // a new player is only created when another sound is requested
                if (currentPlayedSound == null || currentPlayedSound.isEmpty() || !currentPlayedSound.equals(params[0])) {
                    currentPlayedSound = params[0];
                    mediaPlayer = new MediaPlayer();
                }
                if (progressBarUpdateRunnable != null && mainHandler != null) {
                    mainHandler.removeCallbacks(progressBarUpdateRunnable);
                }

                // Each run reposts itself every 500 ms while innerMessage is still the current
                // sound, so starting another Player ends this loop at its next run.
                progressBarUpdateRunnable = new Runnable() {
                    String path = playerCurrentMessage.getText();
                    @Override
                    public void run() {
                        if (mainHandler == null){
                            mainHandler = new Handler();
                        }
                        if (isCurrentSound(innerMessage)) {
                            if (shouldUpdate) {
                                playerViewHolder.progress.setProgress(mediaPlayer.getCurrentPosition());
                            }
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                };

                mediaPlayer.setDataSource(params[0]);
                // On natural completion, the player is reset for reuse, progress updates stop, the
                // scheduled runnable is removed and the row goes back to the play icon with zero
                // progress.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        shouldUpdate = false;
                        playerViewHolder.pic.setImageResource(playerCurrentMessage.isMine() ? R.drawable.btn_play_chat_white : R.drawable.btn_play_chat);
                        if (progressBarUpdateRunnable != null && mainHandler != null) {
                            mainHandler.removeCallbacks(progressBarUpdateRunnable);
                        }
                        playerViewHolder.progress.setProgress(0);
                    }
                });
                // prepare blocks until the source is ready, which is why it runs in
                // doInBackground. A failure here returns false and onPostExecute restores the play
                // icon.
                mediaPlayer.prepare();
                isPrepated = true;
            } catch (Exception e) {
                isPrepated = false;
                e.printStackTrace();
            }
            return isPrepated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                // Nothing to play: the row goes back to the play icon.
                playerViewHolder.pic.setImageResource(playerCurrentMessage.isMine() ? R.drawable.btn_play_chat_white : R.drawable.btn_play_chat);
                return;
            }
            mediaPlayer.start();

            // The bar's maximum is the duration in milliseconds, matching the getCurrentPosition
            // values the runnable and getView write into it.
            playerViewHolder.progress.setMax(mediaPlayer.getDuration());
            shouldUpdate = true;
            // Posting through a main-thread Handler makes the runnable's first run create
            // mainHandler on the main thread, and later postDelayed calls follow it there.
            new Handler().post(progressBarUpdateRunnable);
            mediaPlayer.start();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
