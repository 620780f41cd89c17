/*
 * Keeps the full list and a filtered view of it. getCount, getItem and getView read only
 * filteredChats, which filter rebuilds from chats and the search text before asking the list to
 * redraw. loadChats swaps in a new full list and reruns the current search, so a search survives a
 * data refresh. Each row's click opens ChatActivity with that row's ChatPreview.
 */
package torsara.com.torsara.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.ChatActivity;

/**
 * The chat list: one row per user or group chat with picture, name, next meet and unread count.
 * The search text keeps the rows whose name starts with it (case-insensitive); a row opens its
 * chat.
 */
public class ChatPreviewAdapter extends BaseAdapter implements Filtarable {

    private final Context context;
    private ArrayList<ChatPreview> chats;
    private ArrayList<ChatPreview> filteredChats;
    /**
     * Starts empty so every row shows at first. It holds the last search text so loadChats can
     * apply it again.
     */
    private String text = "";

    public ChatPreviewAdapter(Context context, ArrayList<ChatPreview> chats) {
        this.context = context;
        this.chats = chats != null ? chats : new ArrayList<ChatPreview>();
        // With no search the filtered view is the same list object, not a copy.
        this.filteredChats = this.chats;
    }

    /**
     * Replaces the rows, keeping the current search text.
     */
    public void loadChats(ArrayList<ChatPreview> chats) {
        this.chats = chats != null ? chats : new ArrayList<ChatPreview>();
        filter(text);
    }

    @Override
    public boolean filter(String text) {
        // text must not be null, since isEmpty is called on it; an empty string clears the search.
        this.text = text;
        if (text.isEmpty()) {
            filteredChats = chats;
        } else {
            filteredChats = new ArrayList<>();
            for (ChatPreview chat : chats) {
                // Prefix match on lowercased names: searching "da" keeps "Dana" and "David" but
                // not "Adam". Rows with no name never match, and toLowerCase uses the default
                // locale.
                if (chat != null && chat.getItemName() != null && chat.getItemName().toLowerCase().startsWith(text.toLowerCase())) {
                    filteredChats.add(chat);
                }
            }
        }
        notifyDataSetChanged();
        // False when no row matches, including when the full list is empty.
        return !filteredChats.isEmpty();
    }

    @Override
    public int getCount() {
        return filteredChats.size();
    }

    @Override
    public ChatPreview getItem(int position) {
        return filteredChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_preview, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.chat_preview_image);
            holder.name = (TextView) convertView.findViewById(R.id.chat_preview_name);
            holder.meet = (TextView) convertView.findViewById(R.id.chat_preview_meet);
            holder.unread = (TextView) convertView.findViewById(R.id.chat_preview_unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatPreview chat = getItem(position);
        // The placeholder follows the chat kind and is set first, so a recycled row drops the old
        // picture before the image loader is called.
        holder.image.setImageResource(ChatPreview.GROUP.equals(chat.getObjectType()) ? R.drawable.group_placeholder : R.drawable.user_placeholder);
        new ImageLoaderUtils().loadImageWithUrlVerify(chat.getMainImageUrl(), holder.image);
        holder.name.setText(chat.getItemName());
        String place = chat.getPlaceName();
        // Shows the time alone when there is no place, otherwise "time, place".
        holder.meet.setText(place == null || place.isEmpty() ? chat.getNextMeetTimeString() : chat.getNextMeetTimeString() + ", " + place);
        int unread = chat.getUnreadCounter();
        // Counts of 100 or more show as "99+": 150 gives "99+" and 7 gives "7". A count of zero
        // hides the badge on the next line.
        holder.unread.setText(unread < 100 ? String.valueOf(unread) : "99+");
        holder.unread.setVisibility(unread == 0 ? View.GONE : View.VISIBLE);

        // A new listener on every bind captures this row's chat, so a recycled view opens the chat
        // it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.start(context, chat);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView name;
        TextView meet;
        TextView unread;
    }
}
