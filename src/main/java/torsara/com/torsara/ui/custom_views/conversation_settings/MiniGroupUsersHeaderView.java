/*
 * Inflates a header for a group's member list and sets its text from the member count of the
 * MeetGroup held in the given settings. The settings are stored before init runs, because init
 * reads them at once. They must be non-null, since init calls getObject on them.
 */
package torsara.com.torsara.ui.custom_views.conversation_settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.temp_models.ConversationSettings;

public class MiniGroupUsersHeaderView extends LinearLayout {

    private final ConversationSettings conversationSettings;
    Context context;
    private Meeting meeting;

    public MiniGroupUsersHeaderView(Context context, ConversationSettings conversationSettings) {
        super(context);
        this.conversationSettings = conversationSettings;
        init(context);
    }

    public MiniGroupUsersHeaderView(Context context, AttributeSet attrs, ConversationSettings conversationSettings) {
        super(context, attrs);
        this.conversationSettings = conversationSettings;
        init(context);
    }




    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null ) {
            inflater.inflate(R.layout.view_header_group_members, this);
        }
        TextView textView = (TextView) findViewById(R.id.group_members);
        // Text is set only for a MeetGroup with at least one member; any other object or an empty
        // group keeps the layout's own text. One member uses the singular string. Otherwise the
        // count is joined to the plural string with nothing between, so 5 members gives "5"
        // followed directly by that string.
        if(conversationSettings.getObject() != null && conversationSettings.getObject() instanceof MeetGroup &&
                ((MeetGroup) conversationSettings.getObject()).getMembers().size() != 0) {
            if(((MeetGroup) conversationSettings.getObject()).getMembers().size() == 1)
                textView.setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_group_member));
            else
                textView.setText(((MeetGroup) conversationSettings.getObject()).getMembers().size()+
                    TorsaraApplication.getContext().getString(R.string.hardcoded_string_group_members));
        }
    }

}
