/*
 * Shows one user row: the name or number, a photo, an admin label and a button that opens the
 * dialer. The settings and the admin flag are stored before init, because init calls loadUser at
 * once and loadUser reads both. loadUser can also be called later with new settings to refill the
 * same row.
 */
package torsara.com.torsara.ui.custom_views.conversation_settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.temp_models.ConversationSettings;

public class MiniUserView extends LinearLayout {

    /**
     * Fixed for the life of the view. It can only reveal the admin label, never hide it again.
     */
    private final boolean isAdmin;

    Context context;
    private ConversationSettings conversationSettings;

    public MiniUserView(Context context, ConversationSettings conversationSettings,
                        boolean isAdmin) {
        super(context);
        this.conversationSettings = conversationSettings;
        this.isAdmin= isAdmin;
        init(context);
    }

    public MiniUserView(Context context, AttributeSet attrs, ConversationSettings conversationSettings,
                        boolean isAdmin) {
        super(context, attrs);
        this.conversationSettings = conversationSettings;
        this.isAdmin = isAdmin;
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null ) {
            inflater.inflate(R.layout.view_mini_user, this);
        }
        loadUser(conversationSettings);
    }






    public void loadUser(ConversationSettings conversationSettings) {
        this.conversationSettings = conversationSettings;
        TextView name = (TextView) findViewById(R.id.user_name);
        TextView meetAdmin = (TextView) findViewById(R.id.meet_admin);
        ImageView imageView = (ImageView) findViewById(R.id.user_image);

        // Settings whose object is not a User only replace the stored settings and leave every
        // view unchanged.
        if(conversationSettings.getObject() != null &&
                conversationSettings.getObject() instanceof User) {
            final User user = (User)conversationSettings.getObject();
            // The display number stands in when the name is null or empty.
            if(user.getName() != null && !user.getName().isEmpty())
                name.setText(user.getName());
            else
                name.setText(user.getDisplayNumber());
            // Without a URL the image view keeps whatever it already shows; no placeholder is set
            // here.
            if(user.getPicUrl() != null && !user.getPicUrl().isEmpty())
                new ImageLoaderUtils().loadImageWithUrlVerify(user.getPicUrl(),imageView);

            if(isAdmin)
                meetAdmin.setVisibility(VISIBLE);

            // The current user gets no call button. Another user gets one only with a non-empty
            // number, and any other case keeps the button's existing visibility. The listener
            // captures this user object, so it dials this user's number.
            if(user.isCurrentUser())
                findViewById(R.id.call_btn).setVisibility(GONE);
            else if(user.getDisplayNumber() != null && !user.getDisplayNumber().isEmpty()) {
                findViewById(R.id.call_btn).setVisibility(VISIBLE);
                findViewById(R.id.call_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialNumber(user.getDisplayNumber());
                    }
                });
            }


        }
    }

    private void dialNumber(String number) {
        // trim drops leading and trailing whitespace, so " 123 " becomes tel:123. ACTION_DIAL
        // opens the dialer with the number filled in and does not place the call by itself.
        String uri = "tel:" + number.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }
}
