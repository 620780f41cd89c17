/*
 * Builds a fixed list of rows once, in the constructor, as two parallel lists holding each row's
 * type and its model object, and then serves each row from a view cache keyed by position. A row's
 * view is created on its first getView and reused for that position from then on, and only the
 * group row's picture is bound again on each call. Editing the name writes straight into the group
 * object that chatPreview.getGroup() returned. No method adds rows after construction, so new
 * members or meets appear only when a new adapter is built.
 */
package torsara.com.torsara.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.framework.models.temp_models.ConversationSettings;
import torsara.com.torsara.ui.activities.AllMediaActivity;
import torsara.com.torsara.ui.custom_views.conversation_settings.MiniFutureMeetView;
import torsara.com.torsara.ui.custom_views.conversation_settings.MiniGroupUsersHeaderView;
import torsara.com.torsara.ui.custom_views.conversation_settings.MiniUserView;

/**
 * The rows of a chat's settings screen. A group shows its picture and editable name, a members
 * header and one row per member (the creator marked admin); a 1:1 chat shows the other user. Both
 * then list the future meets and an all-media row. Editing the name shows the screen's save
 * button; tapping the picture opens the photo picker, whose result the screen handles.
 */
public class ConversationSettingsAdapter extends BaseAdapter {

    /**
     * These codes only choose how createRow builds a row; they are never reported to the ListView,
     * since getItemViewType returns ITEM_VIEW_TYPE_IGNORE.
     */
    private static final int ROW_GROUP = 0;
    private static final int ROW_MEMBERS_HEADER = 1;
    private static final int ROW_MEMBER = 2;
    private static final int ROW_MEET = 3;
    private static final int ROW_MEDIA = 4;

    private final Context context;
    private final ChatPreview chatPreview;
    /**
     * Index i in rowTypes and index i in rowObjects describe the same row; addRow is the only
     * writer, so both lists always have the same length.
     */
    private final List<Integer> rowTypes = new ArrayList<>();
    private final List<Object> rowObjects = new ArrayList<>();
    // Each row keeps its own view: the row views take their content in their constructors.
    private final SparseArray<View> rowViews = new SparseArray<>();

    public ConversationSettingsAdapter(Context context, ChatPreview chatPreview) {
        this.context = context;
        this.chatPreview = chatPreview;

        // A group wins over a user: when chatPreview has both, no row is added for the user.
        MeetGroup group = chatPreview.getGroup();
        if (group != null) {
            addRow(ROW_GROUP, group);
            addRow(ROW_MEMBERS_HEADER, group);
            // With a null member list, a group shows only its picture row and the members header.
            if (group.getMembers() != null) {
                for (User member : group.getMembers()) {
                    addRow(ROW_MEMBER, member);
                }
            }
        } else if (chatPreview.getUser() != null) {
            addRow(ROW_MEMBER, chatPreview.getUser());
        }
        if (chatPreview.getMeetings() != null) {
            // Now is read once, so every meeting is compared against the same instant; a meeting
            // timed exactly at that instant is not after it and is left out, as are null meetings
            // and null times.
            Date now = new Date();
            for (Meeting meeting : chatPreview.getMeetings()) {
                if (meeting != null && meeting.getTime() != null && meeting.getTime().after(now)) {
                    addRow(ROW_MEET, meeting);
                }
            }
        }
        // The media row is always present and always last, so getCount is at least 1 even for a
        // chat with neither a group nor a user.
        addRow(ROW_MEDIA, chatPreview);
    }

    private void addRow(int type, Object object) {
        rowTypes.add(type);
        rowObjects.add(object);
    }

    @Override
    public int getCount() {
        return rowTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return rowObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, which stay stable because the rows never change after
        // construction.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are never recycled into other positions (see rowViews).
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored: each position keeps the view it first got, because the row views
        // take their content only when they are built.
        View view = rowViews.get(position);
        if (view == null) {
            view = createRow(position, parent);
            rowViews.put(position, view);
        }
        // Binding the picture on every call means a changed picUrl on the group shows the next
        // time the list draws this row.
        if (rowTypes.get(position) == ROW_GROUP) {
            bindGroupPicture(view, (MeetGroup) rowObjects.get(position));
        }
        return view;
    }

    private View createRow(int position, ViewGroup parent) {
        Object object = rowObjects.get(position);
        // The default branch builds the media row, and would also build it for any type outside
        // the five codes.
        switch (rowTypes.get(position)) {
            case ROW_GROUP:
                return createGroupRow((MeetGroup) object, parent);
            case ROW_MEMBERS_HEADER:
                // Header, member and meet rows get their model object wrapped in a
                // ConversationSettings; the header receives the MeetGroup itself.
                return new MiniGroupUsersHeaderView(context, new ConversationSettings(object));
            case ROW_MEMBER:
                return new MiniUserView(context, new ConversationSettings(object), isAdmin((User) object));
            case ROW_MEET:
                return new MiniFutureMeetView(context, new ConversationSettings(object));
            default:
                View media = LayoutInflater.from(context).inflate(R.layout.item_conversation_settings_media, parent, false);
                media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AllMediaActivity.start(context, chatPreview);
                    }
                });
                return media;
        }
    }

    /**
     * True only in a group chat whose creator has a non-null id equal to this user's id; a 1:1
     * chat, a missing creator or a null creator id all give false.
     */
    private boolean isAdmin(User user) {
        MeetGroup group = chatPreview.getGroup();
        return group != null && group.getCreator() != null && group.getCreator().getId() != null
                && group.getCreator().getId().equals(user.getId());
    }

    private View createGroupRow(final MeetGroup group, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_conversation_settings_group, parent, false);
        EditText name = (EditText) view.findViewById(R.id.settings_group_name);
        name.setText(group.getName());
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The model name is updated on each edit, so the guard skips text equal to it;
                // typing "Runs" after "Run" stores "Runs" and shows the save button, which is
                // never hidden again here.
                if (!s.toString().equals(group.getName())) {
                    group.setName(s.toString());
                    showSaveButton();
                }
            }
        });
        view.findViewById(R.id.settings_group_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker needs an Activity; with any other context a tap does nothing.
                if (context instanceof Activity) {
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection((Activity) context);
                }
            }
        });
        return view;
    }

    private void bindGroupPicture(View view, MeetGroup group) {
        ImageView image = (ImageView) view.findViewById(R.id.settings_group_image);
        // A null or empty URL shows the placeholder instead of calling the image loader.
        if (group.getPicUrl() != null && !group.getPicUrl().isEmpty()) {
            new ImageLoaderUtils().loadImageWithUrlVerify(group.getPicUrl(), image);
        } else {
            image.setImageResource(R.drawable.group_placeholder);
        }
    }

    private void showSaveButton() {
        if (context instanceof Activity) {
            // The button is looked up in the host activity's own layout; if the activity has no
            // view with that id, nothing happens.
            View saveButton = ((Activity) context).findViewById(R.id.save_btn);
            if (saveButton != null) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
