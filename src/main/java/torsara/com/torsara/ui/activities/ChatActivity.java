/*
 * Runs the chat screen for one conversation, either with a group or with a single user, as
 * described by a ChatPreview. start() parks the preview in a static field. onCreate fills the
 * header, sets analytics click handlers, asks QuickBlox for a dialog per participant, puts a
 * ChatFragment in place, wires the action panel, and shows either the next meeting or buttons to
 * create one. Text, audio and image sends each build a ChatMessage from currentDialog, pass it to
 * QuickBloxManager.sendToUser with currentChatConversations, and append it to the fragment's
 * adapter. Incoming messages reach the list only if isCurrentChat accepts them.
 */
package torsara.com.torsara.ui.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.UserDialogMap;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;
import torsara.com.torsara.ui.adapters.ChatListAdapter;
import torsara.com.torsara.ui.custom_views.ChatActionPanelView;
import torsara.com.torsara.ui.custom_views.conversation_settings.MiniFutureMeetView;
import torsara.com.torsara.ui.dialog.QuickExposeFinishDialog;
import torsara.com.torsara.ui.fragment.ChatFragment;

public class ChatActivity extends SlideInActivity implements ChatActionPanelView.ChatActionHandlable, QuickBloxManager.ChatListener {


    private HashMap<User, Integer> xmppHashMap;
    /**
     * Dialog from the latest initDialog callback; null until one arrives, and passed into every
     * outgoing ChatMessage and to the action panel.
     */
    private QBDialog currentDialog;
    /**
     * Found lazily by reloadMessages from ChatConversationCache; stays null until the cache holds
     * the conversation, and is passed to each sendToUser call.
     */
    private ChatConversation currentChatConversations;
    /**
     * Fragment showing the message list; getAdapterFromFragment and the login and reload paths all
     * go through it.
     */
    ChatFragment cf;
    private ChatPreview chatPreview;
    /**
     * Hand-off set by start() and cleared in onCreate, so the preview need not travel as an Intent
     * extra.
     */
    private static ChatPreview chatPreviewIn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup below sits inside this block, so it runs only on an onCreate that follows a
        // start() call; the static hand-off is cleared within it too.
        if (chatPreviewIn != null){
            chatPreview = chatPreviewIn;
            loadHeader();

            // Runs before loadNextMeetHeader or initNewMeetLayout further down, so it sees
            // next_meet_header_layout with the visibility it had before either of them ran.
            initAnalytics();

        chatPreviewIn = null;

        getXxmpInfo();


        // A new ChatFragment replaces whatever is in the container. commitAllowingStateLoss lets
        // the commit go through even after the activity state has been saved, in which case the
        // change is not part of that saved state.
        cf = new ChatFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.chat_fragment_container, cf);
        ft.commitAllowingStateLoss();


        // Called before the meet header is shown below, so its check of next_meet_header_layout
        // also reads the earlier visibility.
        initChatPanelCallBacks();

        if (chatPreview.getNextActiveMeet() != null)
        {
            loadNextMeetHeader();
        } else {

            initNewMeetLayout();
        }

        }
    }

    /**
     * Picks one set of analytics click handlers by the visibility of next_meet_header_layout:
     * VISIBLE tags events as group chat with meets, GONE as plain group chat, and INVISIBLE sets
     * none. Both camera handlers also open the photo picker, whose result returns through
     * onActivityResult.
     */
    private void initAnalytics() {

        if (findViewById(R.id.next_meet_header_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this, "Group chat + meets", "Chat", "Group_chat_+_meets_Camera");
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(ChatActivity.this);
                }
            });
            findViewById(R.id.next_meet_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this, "Group chat + meets", "Chat", "Group_chat_+_meets_Meeting_info");
                }
            });
            findViewById(R.id.chat_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this, "Group chat + meets", "Chat", "Group_chat_+_meets_Meeting_info");
                }
            });
        }
        if (findViewById(R.id.next_meet_header_layout).getVisibility() == View.GONE) {
            findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this, "Group chat", "Chat", "Group_chat_Camera");
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(ChatActivity.this);
                }
            });

            findViewById(R.id.chat_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this , "Group chat" , "Chat" , "Group_chat_Group_info");
                }
            });
            findViewById(R.id.btn_normal_meeting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this , "Group chat" , "Chat" , "Group_chat_Meet");
                }
            });

            findViewById(R.id.btn_quick_expose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(ChatActivity.this , "Group chat" , "Chat" , "Group_chat_expose");
                }
            });
        }

    }

    /**
     * Shows the buttons for starting a meeting, and both buttons first load the chat's
     * participants into MeetingManager. These listeners replace any click listeners initAnalytics
     * set on the same two buttons, since a view keeps only one.
     */
    private void initNewMeetLayout() {
        // init button header
        findViewById(R.id.main_navigtionn_buttons_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_normal_meeting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create meeting and redirect to meeting activity


                loadWhoToNewMeet();

                Intent intent = new Intent(ChatActivity.this, CreateMeetActivity.class);
                intent.putExtra("was_inited" , true);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_quick_expose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadWhoToNewMeet();
                // Set after loadWhoToNewMeet, which begins with clearManager.
                MeetingManager.INSTANCE.setQuickExpose(true);

                QuickExposeFinishDialog quickExposeFinishDialog =
                new QuickExposeFinishDialog(ChatActivity.this);

                // Dismissing the dialog in any way also closes this chat screen.
                quickExposeFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChatActivity.this.finish();
                    }
                });

                quickExposeFinishDialog.show();



            }
        });
    }

    /**
     * Resets MeetingManager and fills it from the preview. A group is stored with who set to null,
     * while a single user goes in as a one-element who list with group set to null. A group wins
     * when both are present; with neither, the manager is just left cleared.
     */
    private void loadWhoToNewMeet() {
        MeetingManager.INSTANCE.clearManager();
        if (chatPreview.getGroup() != null)
        {
            MeetingManager.INSTANCE.setGroup(chatPreview.getGroup());
            MeetingManager.INSTANCE.setWho(null);
        } else if (chatPreview.getUser() != null )
        {
            ArrayList <User> users = new ArrayList<>();
            users.add(chatPreview.getUser());
            MeetingManager.INSTANCE.setWho(users);
            MeetingManager.INSTANCE.setGroup(null);
        }
    }

    /**
     * next_meet_header_layout is made visible even if next_meet_header is missing or is not a
     * MiniFutureMeetView; the meeting itself is loaded only into a MiniFutureMeetView.
     */
    private void loadNextMeetHeader() {
        // init the next meet header


        Meeting meeting = chatPreview.getNextActiveMeet();
        findViewById(R.id.next_meet_header_layout).setVisibility(View.VISIBLE);

        if (findViewById(R.id.next_meet_header) != null) {
            if ( findViewById(R.id.next_meet_header) instanceof MiniFutureMeetView )
            {
                ((MiniFutureMeetView)findViewById(R.id.next_meet_header)).loadMeet(meeting );
            }
        }
    }

    /**
     * Fills title, member line and image from the group, or else from the user. Empty or null
     * names leave the layout's text, and a missing image URL falls back to the group or user
     * placeholder. Only a group chat gets the top_menu handler that opens ChatSettingsActivity;
     * with neither group nor user nothing changes.
     */
    private void loadHeader() {
        // load the header with data
        if (chatPreview.getGroup() != null){
            if ( chatPreview.getGroup().getName() != null && !chatPreview.getGroup().getName().isEmpty()) {

                ((TextView) findViewById(R.id.chat_header)).setText(chatPreview.getGroup().getName());
            }
            // The member line stays in its layout state unless the group returns a non-null member
            // string.
            if ( chatPreview.getGroup().getGroupMembersString(false) != null ) {
                ((TextView)findViewById(R.id.chat_members)).setText(chatPreview.getGroup().getGroupMembersString(false));
                findViewById(R.id.chat_members).setVisibility(View.VISIBLE);
            }

            if ( chatPreview.getMainImageUrl() != null &&
                    !chatPreview.getMainImageUrl().isEmpty()){
                new ImageLoaderUtils().loadImageWithUrlVerify(chatPreview.getMainImageUrl(), (ImageView) findViewById(R.id.chat_image));
            } else  {
                ((ImageView) findViewById(R.id.chat_image)).setImageResource(R.drawable.group_placeholder);
            }


            findViewById(R.id.top_menu)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatSettingsActivity.start(ChatActivity.this, chatPreview);
                        }
                    });
        } else if (chatPreview.getUser() != null){
            if ( chatPreview.getUser().getName() != null && !chatPreview.getUser().getName().isEmpty()) {

                ((TextView) findViewById(R.id.chat_header)).setText(chatPreview.getUser().getName());
            }

            if ( chatPreview.getMainImageUrl() != null &&
                    !chatPreview.getMainImageUrl().isEmpty()){
                new ImageLoaderUtils().loadImageWithUrlVerify(chatPreview.getMainImageUrl(),(ImageView) findViewById(R.id.chat_image));
            } else  {
                ((ImageView) findViewById(R.id.chat_image)).setImageResource(R.drawable.user_placeholder);
            }
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Resolves a QuickBlox dialog for each participant, with each initDialog result arriving
     * through a callback. A non-null dialog is recorded with its user in the shared ChatHolder
     * list. The current group id is stored in ChatHolder straight away, without waiting for the
     * callbacks.
     */
    private void getXxmpInfo() {
        if (chatPreview != null)
        {
            new HashMap<>();

            // Emptied first so the shared list holds only dialogs for this chat's participants.
            QuickBloxManager.ChatHolder.getUserDialogMaps().clear();

            if (chatPreview.getGroup() != null && chatPreview.getGroup().getMembers() != null ) {

                // One initDialog call per member, each by XMPP id; a member whose call yields null
                // gets no entry in the shared list.
                for (final User user : chatPreview.getGroup().getMembers()) {
                    // check if dialog exists 4 this user
                    QuickBloxManager.getInstance().initDialog(user.getXmppId(), new TAction<QBDialog>() {
                        @Override
                        public void execute(QBDialog object) {
                            if (object != null) {
                                QuickBloxManager.ChatHolder.getUserDialogMaps().add(new UserDialogMap(user, object));
                            }
                            // For a group, currentDialog holds the result of whichever member
                            // callback ran last, including null; the panel gets it too.
                            currentDialog = object;
                            ((ChatActionPanelView) findViewById(R.id.chat_action_view)).setDialog(object);
                        }
                    });
                }
            } else if (chatPreview.getUser() != null) {
                final  User  user = chatPreview.getUser();
                QuickBloxManager.getInstance().initDialog(user.getXmppId(), new TAction<QBDialog>() {
                    @Override
                    public void execute(QBDialog object) {
                        if (object != null) {
                            QuickBloxManager.ChatHolder.getUserDialogMaps().add(new UserDialogMap(user, object));
                        }
                        // Here there is a single callback, so currentDialog ends as this user's
                        // dialog or null.
                        currentDialog = object;
                        ((ChatActionPanelView) findViewById(R.id.chat_action_view)).setDialog(object);
                    }
                });

            }



            // A one-to-one chat stores null, so no group id from a previous chat stays current.
            if ( chatPreview.getGroup() != null) {
                QuickBloxManager.ChatHolder.setCurrentGroupId( chatPreview.getGroup().getId() );
            }else {
                QuickBloxManager.ChatHolder.setCurrentGroupId(null);
            }

        }
    }

    /**
     * Routes panel events to the handleChat methods through an anonymous listener; the activity's
     * own onSoundSent, onTextSent and onPhotoRequested do nothing. setDialog here passes whatever
     * currentDialog holds now, and the initDialog callbacks give the panel their dialog again
     * later.
     */
    private void initChatPanelCallBacks() {

        ((ChatActionPanelView)findViewById(R.id.chat_action_view)).setChatActionListener(new ChatActionPanelView.ChatActionHandlable() {
            @Override
            public void onSoundSent(String path) {
                handleChatRecord(path);
            }

            @Override
            public void onTextSent(String text) {
                handleChatText(text);
            }

            @Override
            public void onPhotoRequested(String photoPath) {
                handleChatImage(photoPath);
            }
        });
        ((ChatActionPanelView)findViewById(R.id.chat_action_view)).setActivity(this);
        ((ChatActionPanelView)findViewById(R.id.chat_action_view)).setDialog(currentDialog);
        ((ChatActionPanelView)findViewById(R.id.chat_action_view)).hideMsgCounter();

        if (findViewById(R.id.next_meet_header_layout).getVisibility() == View.GONE) {
            ((ChatActionPanelView) findViewById(R.id.chat_action_view)).isContainingMeet(false);
        } else {
            ((ChatActionPanelView) findViewById(R.id.chat_action_view)).isContainingMeet(true);
        }

        // Any touch on the chat area folds away the next meeting's extra layout if it is open.
        // Returning false leaves the event unconsumed, so the touched view still handles it
        // normally.
        findViewById(R.id.chat_action_clicker).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (  chatPreview != null  ) {
                    if (chatPreview.getNextActiveMeet() != null ) {

                        if ( ((MiniFutureMeetView)findViewById(R.id.next_meet_header)).isExtraLayoutVisible()){
                            ((MiniFutureMeetView)findViewById(R.id.next_meet_header)).hideExtraLayout();
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_chat;
    }

    @Override
    public String getTopTitle() {
        return "BLA";
    }

    /**
     * Empty; sent sounds arrive through the listener set in initChatPanelCallBacks.
     */
    @Override
    public void onSoundSent(String path) {
    }

    private void switchToRecordingLayout() {
    }

    /**
     * Builds an AUDIO message for the recorded file at path, saves it, and sends it with the file
     * attached. It adds the message to the list at once, without waiting for the send to finish.
     */
    private void handleChatRecord(String path) {
        QBChatMessage qbChatMessage = new QBChatMessage();


        ChatMessage message = ChatMessage.createMyMessage(currentDialog, qbChatMessage, path , chatPreview.getGroup());
        message.setType(ChatMessage.AttachmentType.AUDIO).save();
        if (message == null) {
            Toast.makeText(this, "there was a problem with your last action. Please try again", Toast.LENGTH_SHORT).show();
        } else {
            QuickBloxManager.getInstance().sendToUser(message, qbChatMessage, currentChatConversations,
                    new QuickBloxManager.MessageFileBundle(path, ChatMessage.AttachmentType.AUDIO),
                    getRefreshAction(message));
            // send message to adapter for UI updating
            if (getAdapterFromFragment() != null) {
                getAdapterFromFragment().addIntoMessages(message);
            }
        }
    }

    private Action getRefreshAction(final ChatMessage message ) {
        return new Action() {
            @Override
            public void execute() {
            }
        };
    }

    @Override
    public void onTextSent(String text) {
    }

    /**
     * Sends plain text: type NONE, no file bundle, and unlike the audio and image paths no save()
     * call before sending.
     */
    private void handleChatText(String s) {


        QBChatMessage qbChatMessage = new QBChatMessage();

        ChatMessage message = ChatMessage.createMyMessage(currentDialog , qbChatMessage , s , chatPreview.getGroup());

        message.setType(ChatMessage.AttachmentType.NONE);
        if (message == null) {
            Toast.makeText(this, "there was a problem with your last action. Please try again", Toast.LENGTH_SHORT).show();
        } else {
            QuickBloxManager.getInstance().sendToUser(message,qbChatMessage , currentChatConversations,null,
                    getRefreshAction(message));
            if (getAdapterFromFragment()!= null)
                getAdapterFromFragment().addIntoMessages(message);
        }
    }

    @Override
    public void onPhotoRequested(String photoPath) {
    }

    /**
     * Public, and also reached from onActivityResult with the picked photo's URL. Follows the same
     * steps as handleChatRecord but typed IMAGE, with the photo attached through a
     * MessageFileBundle.
     */
    public void handleChatImage(String photoPath) {

        QBChatMessage qbChatMessage = new QBChatMessage();

        ChatMessage message = ChatMessage.createMyMessage(currentDialog , qbChatMessage , photoPath , chatPreview.getGroup());
        message.setType(ChatMessage.AttachmentType.IMAGE).save();
        if (message == null) {
            Toast.makeText(ChatActivity.this, R.string.common_string_toast_error, Toast.LENGTH_SHORT).show();
        } else {
            QuickBloxManager.getInstance().sendToUser(message,qbChatMessage,currentChatConversations,
                    new QuickBloxManager.MessageFileBundle(photoPath, ChatMessage.AttachmentType.IMAGE),
                    getRefreshAction(message));

            if (getAdapterFromFragment()!= null)
            getAdapterFromFragment().addIntoMessages(message);
        }
    }

    /**
     * The analytics event is sent for every gallery or camera result, before onActivityResultURL
     * looks at resultCode; the returned URL is then sent as an image message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // results of the picture pickers
        if (requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY || requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA) {
            sendAnalyticsAfterPhotoUpload();

            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data, new TAction<String>() {
                @Override
                public void execute(String object) {
                    RLog.d("RESULT RESULT RESULT", "URL ----->" + object);
                    handleChatImage(object);
                }
            });
        }
    }

    /**
     * Chooses the event by next_meet_header_layout visibility; INVISIBLE sends nothing.
     */
    private void sendAnalyticsAfterPhotoUpload() {
        if (findViewById(R.id.next_meet_header_layout).getVisibility() == View.VISIBLE) {
            GoogleAnalyticsManager.send(ChatActivity.this , "Group chat + meets" , "Chat" , "Group_chat_+_meets_Pic_sent");
        }
        if (findViewById(R.id.next_meet_header_layout).getVisibility() == View.GONE) {
            GoogleAnalyticsManager.send(ChatActivity.this , "Group chat + meets" , "Chat" , "Group_chat_Pic_sent");
        }
    }

    /**
     * A null preview starts nothing. The preview is stored statically rather than put in the
     * Intent, so a second call before onCreate runs overwrites it.
     */
    public static void start (Context context, ChatPreview chatPreview){
        if (chatPreview != null) {
            chatPreviewIn = chatPreview;
            context.startActivity(new Intent(context , ChatActivity.class));
        }
    }

    /**
     * reloadMessages only starts a background task, so cf.chatLogin() may run before the
     * conversation reaches the fragment.
     */
    @Override
    public void onChatLogin() {

        reloadMessages();

        if ( cf != null)
            cf.chatLogin();
    }

    /**
     * Looks up the conversation in ChatConversationCache on a background thread, by the group's
     * chat id or else the user's, and only while currentChatConversations is still null; once
     * found it is not looked up again. doInBackground always returns null and ignores its three
     * null arguments. onPostExecute, on the UI thread, gives the fragment the conversation, which
     * may still be null.
     */
    private void reloadMessages() {
        new AsyncTask<Void, Void, List<ChatMessage>>() {
            @Override
            protected List<ChatMessage> doInBackground(Void... params) {
                if ( currentChatConversations == null){
                    if (chatPreview != null && chatPreview.getGroup() != null ) {
                        currentChatConversations = ChatConversationCache.getInstance().getByOpponentId(chatPreview.getGroup().generateChatId());
                    }
                    else if (chatPreview != null && chatPreview.getUser() != null)
                    {
                        currentChatConversations = ChatConversationCache.getInstance().getByOpponentId(chatPreview.getUser().generateChatId());
                    }

                }


                return null;
            }

            @Override
            protected void onPostExecute(List<ChatMessage> chatMessages) {

                if ( cf != null )
                    cf.setChatConversation(currentChatConversations);

            }
        }.execute((Void)null,(Void) null,(Void)null);
    }

    /**
     * Posts to the UI thread before touching the adapter, since list adapters must be changed
     * there.
     */
    @Override
    public void onIncomingChatMessage(final ChatMessage chatMessage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (  getAdapterFromFragment() != null && isCurrentChat(chatMessage) ) {
                    getAdapterFromFragment().addIntoMessages(chatMessage);
                }
            }
        });
    }

    /**
     * True only when the message and its chat exist and the chat matches the preview: group id
     * against group id for a group chat, else user id against user id. Example: a group preview
     * with id 7 and a message whose chat group id is 7 gives true. A message whose chat has only a
     * user, checked against a group preview, gives false. A preview with neither group nor user
     * gives false.
     */
    private boolean isCurrentChat(ChatMessage chatMessage) {
        boolean result = true;
        if (chatMessage != null && chatMessage.getChat() != null)
        {
            if ( chatPreview .getGroup() != null)
            {
                if (chatMessage.getChat().getGroup() != null &&
                        chatPreview.getGroup().getId().equals(chatMessage.getChat().getGroup().getId()) )
                {
                    // good result
                } else {
                    result = false;
                }

            } else if (chatPreview.getUser() != null)
            {
                if (chatMessage.getChat().getUser() != null &&
                        chatPreview.getUser().getId().equals(chatMessage.getChat().getUser().getId()))
                {
                    // good result
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onFetchOldMessages() {
        reloadMessages();
    }

    /**
     * Null when cf is null; callers also check for a null adapter coming from the fragment.
     */
    public ChatListAdapter getAdapterFromFragment(){
        return  cf == null? null : cf.getChatAdapter();
    }

    /**
     * Each time the screen comes to the front it calls removeAllUpdates, registers itself as a
     * chat listener and reloads the conversation; the null check skips the first two when no
     * QuickBloxManager instance exists.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (QuickBloxManager.getInstance() != null) {
            QuickBloxManager.getInstance().removeAllUpdates();
            QuickBloxManager.getInstance().addChatListener(this);
        }
        reloadMessages();

    }
}
