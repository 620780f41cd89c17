/*
 * Shows one chat conversation in a pinned-section list backed by a ChatListAdapter and tracks chat
 * login with a progress bar. A conversation can come from the static hand-off field when the view
 * is created, or later from setChatConversation. onLoaded builds the adapter, and addMessage,
 * setChatConversation and reloadMessages act on it only once it exists. onResume shows the
 * progress bar unless already logged in, and chatLogin hides it.
 */
package torsara.com.torsara.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.ui.adapters.ChatListAdapter;
import torsara.com.torsara.ui.custom_views.PinnedSectionListView;
import torsara.com.torsara.ui.fragment.abs.BaseFragment;

public class ChatFragment extends BaseFragment {

    /**
     * Hand-off slot shared by all instances; onCreateView takes a non-null value and then clears
     * it, so each value reaches only one view creation.
     */
    private static ChatConversation chatConversationIn = null;

    ChatListAdapter chatMessageAdapter;
    private ChatConversation chatConversation = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat,container,false);
        if(chatConversationIn != null)
            this.chatConversation = chatConversationIn;
        chatConversationIn = null;
        return view;
    }

    @Override
    public void onLoaded() {
        PinnedSectionListView listView = (PinnedSectionListView)this.getView().findViewById(R.id.list_view);

        // Needs the view to exist; the conversation may still be null here, and then the adapter
        // is built without one and nothing is reloaded.
        chatMessageAdapter = new ChatListAdapter(this.getView().getContext(), chatConversation, true);

        listView.setShadowVisible(false);
        listView.setAdapter(chatMessageAdapter);

        if ( chatConversation != null )
            chatMessageAdapter.reloadConversation( chatConversation );
    }

    public void addMessage(final ChatMessage chatMessage)
    {
        // Before onLoaded has built the adapter there is nowhere to put the message, so it is
        // dropped.
        if (chatMessageAdapter != null)
            chatMessageAdapter.addMessage(chatMessage);
    }

    public ChatListAdapter getChatAdapter()
    {
        if (chatMessageAdapter != null)
            return chatMessageAdapter;

        // With no cached adapter, it is recovered from the list view when that view exists and its
        // adapter is a ChatListAdapter, and then cached; otherwise the result is null.
        if (this.getView() == null ||
                this.getView().findViewById(R.id.list_view) == null)
            return null;

        PinnedSectionListView listView = (PinnedSectionListView)this.getView().findViewById(R.id.list_view);

        if (listView.getAdapter() != null
                &&  listView.getAdapter() instanceof ChatListAdapter )
        {
            chatMessageAdapter = (ChatListAdapter)listView.getAdapter();
            return chatMessageAdapter;
        }

        return null;
    }


    public void chatLogin()
    {
        if ( this.getView() != null)
            this.getView().findViewById(R.id.fragment_chat_pb).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( this.getView() != null)
        {
            // Shown first and hidden at once if the login has already happened, so the bar stays
            // visible only while login is pending, until chatLogin hides it.
            this.getView().findViewById(R.id.fragment_chat_pb).setVisibility(View.VISIBLE);
            if ( QuickBloxManager.getInstance().isLoggedIn() )
                this.getView().findViewById(R.id.fragment_chat_pb).setVisibility(View.GONE);
        }
    }

    public void setChatConversation(final ChatConversation chatConversation)
    {
        // Kept even without an adapter, so that onLoaded can use it later.
        this.chatConversation = chatConversation;
        if ( chatMessageAdapter != null )
            chatMessageAdapter.reloadConversation(chatConversation);
    }

    public void reloadMessages()
    {
        // Reloads whatever conversation is stored, which may be null.
        if ( chatMessageAdapter != null )
            chatMessageAdapter.reloadConversation(chatConversation);
    }
}
