/*
 * Picks users and groups with search. users is the full source, selectedList an ordered set of
 * picks and filteredList the rows shown. With empty text, filter shows the picks as editable rows
 * with clear buttons, or else history users, or all users when there is no history; other text
 * shows the users whose own filter matches. Tapping a row calls selectedUserAction, stores a user
 * in history, adds the row to the picks and calls clearAction. A clear button removes a pick and
 * reruns the last filter.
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
import java.util.LinkedHashSet;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.abs.BaseModel;

public class WhoListAdapter extends BaseAdapter implements Filtarable {
    private List<BaseModel> users;
    private List<BaseModel> filteredList;
    private TAction<BaseModel> selectedUserAction;
    private Context context;
    /**
     * Being a set, a repeated pick is ignored by equals and hashCode, and insertion order keeps
     * picks in the order made.
     */
    private LinkedHashSet<BaseModel> selectedList;
    private Action clearAction;
    /**
     * The last filter text, reused by the clear button; isEditable turns true only inside filter,
     * so this is set whenever a clear button shows.
     */
    private String text;
    private boolean isEditable = false;

    public ArrayList<BaseModel> getSelectedList() {
        // Returns a copy, so callers changing it leave the picks untouched.
        return new ArrayList<BaseModel>(selectedList);
    }

    public WhoListAdapter(Context context, List<BaseModel> users, List<BaseModel> selectedList, TAction<BaseModel> selectedUserAction, Action clearAction) {
        this.context = context;
        this.users = users;
        this.selectedUserAction = selectedUserAction;

        if (selectedList == null) {
            selectedList = new ArrayList<BaseModel>();
        }
        // The set drops duplicates, while the given list itself becomes the first rows below, so
        // until filter runs, rows show the initial picks as given, without clear buttons.
        this.selectedList = new LinkedHashSet<BaseModel>(selectedList);

        filteredList = selectedList;
        this.clearAction = clearAction;
    }

    @SuppressWarnings("unchecked")
    public void loadHistory() {
        // History users are those whose flag was set by a row click, cast through the raw List to
        // List<User>.
        List<User> historyUsers = (List<User>) (List) ORM.getAllByField(User.class, "isCachedToHistory" , true);

        // With no stored history the full source list is shown instead.
        if (historyUsers == null || historyUsers.isEmpty()) {
            filteredList = (List<BaseModel>)(List<?>) users;
        } else {
            filteredList = new ArrayList<BaseModel>(historyUsers);
        }
    }

    @Override
    public boolean filter(String text) {
        this.text = text;
        if (text.isEmpty()) {
            if (selectedList == null || selectedList.isEmpty()) {
                loadHistory();
                isEditable = false;
            } else {
                isEditable = true;
                filteredList = new ArrayList<BaseModel>(selectedList);
            }
        } else {
            isEditable = false;
            filteredList = new ArrayList<BaseModel>();

            // Entries that are null or not Filtarable never match.
            for (BaseModel baseModel : users)
                if (baseModel != null && baseModel instanceof Filtarable && ((Filtarable) baseModel).filter(text))
                    filteredList.add(baseModel);
        }

        notifyDataSetChanged();
        return false;
    }

    @Override
    public int getCount() {
        return filteredList != null ? filteredList.size() : 0;
    }

    @Override
    public BaseModel getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_who_list, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.name = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.clearBtn = (ImageView) convertView.findViewById(R.id.btn_clear_cel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        final BaseModel currentItem = getItem(position);

        // The name comes from the User or MeetGroup behind the row.
        if (currentItem instanceof User) {
            viewHolder.name.setText(((User) currentItem).getName());
        } else if (currentItem instanceof MeetGroup) {
            viewHolder.name.setText(((MeetGroup) currentItem).getName());
        }

        if (isEditable) {
            viewHolder.clearBtn.setVisibility(View.VISIBLE);
            viewHolder.clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedList.remove(currentItem);
                    filter(text);
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.clearBtn.setVisibility(View.GONE);
            viewHolder.clearBtn.setOnClickListener(null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // извиква callback-a, който е зададен като параметър към конструктора
                if (selectedUserAction != null) {
                    selectedUserAction.execute(currentItem);
                }
                if (currentItem instanceof User) {
                	((User)currentItem).setIsCachedToHistory(true);
                	// A user with id 0 takes its local contact id before saving, e.g. id 0 with
                	// local contact id 17 is saved as 17.
                	if (currentItem.getId() == 0 && ((User)currentItem).getLocalContactId() != null) {
                	    currentItem.setId(((User)currentItem).getLocalContactId());
                	}
                	currentItem.save();
                }

                selectedList.add(currentItem);
                // Called without a null check, so clearAction must be given.
                clearAction.execute();
            }
        });

        // Editable rows, which are the picks, show white text on seagull and all others the
        // reverse; both branches run on every bind to reset recycled views.
        if (isEditable) {
            convertView.setBackgroundColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
            viewHolder.name.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.white));
        } else {
            convertView.setBackgroundColor(TorsaraApplication.getContext().getResources().getColor(R.color.white));
            viewHolder.name.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
        }

        return convertView;
    }

    public static class ViewHolderItem {
        TextView name;
        ImageView clearBtn;
    }
}
