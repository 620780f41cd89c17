/*
 * Shows a grid of the image attachments from one chat preview, with a picture count above it.
 * start() parks the preview in a static field and launches the screen. onCreate then moves it into
 * chatPreview, keeps only messages whose attachment type is IMAGE, gives them to CustomGridAdapter
 * on grid_view and writes the count into counter_text_view. The base SlideInActivity gets the
 * layout and header text through getLayout and getTopTitle.
 */
package torsara.com.torsara.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;
import torsara.com.torsara.ui.adapters.CustomGridAdapter;

public class AllMediaActivity extends SlideInActivity {

    /**
     * Static, so it outlives any one activity instance; onCreate reads messages from it, which
     * needs a preview from this or an earlier start() call.
     */
    static ChatPreview chatPreview ;
    /**
     * start() leaves the preview here instead of in Intent extras, and onCreate takes it and sets
     * this back to null. Only the first onCreate after start() sees a value; a later one, e.g. on
     * rotation, keeps the preview taken before.
     */
    private static ChatPreview chatPreviewIn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preview moves into chatPreview and the hand-off field is cleared.
        if (chatPreviewIn != null) chatPreview = chatPreviewIn;
        chatPreviewIn = null;

        ArrayList<ChatMessage> tempArray = chatPreview.getMessages();

        ArrayList<ChatMessage> imageMessages = new ArrayList<>();

        // Keeps only IMAGE attachments, in the same order as the preview's message list; audio and
        // plain text messages are dropped.
        for (ChatMessage chatMessage : tempArray)
        {
            if(chatMessage.getAttachmentType() == ChatMessage.AttachmentType.IMAGE)
                imageMessages.add(chatMessage);
        }

        GridView gridLayout = (GridView)AllMediaActivity.this.findViewById(R.id.grid_view);

        gridLayout.setAdapter(new CustomGridAdapter(AllMediaActivity.this, imageMessages));

        TextView counterTextView = (TextView)this.findViewById(R.id.counter_text_view);

        // Label by count: 0 gives "0" plus the pictures string, 1 uses the single-picture string,
        // and 3 gives "3" plus the pictures string.
        if(imageMessages.size() == 0)
        {
            counterTextView.setText(
                    "0" +
                            TorsaraApplication.getContext().getString(R.string.hardcoded_string_pictures));
        }
        else if (imageMessages.size() == 1)
        {
            counterTextView.setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_one_picture));
        }
        else if (imageMessages.size() > 1)
        {
            counterTextView.setText(
                    "" + imageMessages.size() +
                            TorsaraApplication.getContext().getString(R.string.hardcoded_string_pictures));
        }

    }

    @Override
    public int getLayout() {
        return R.layout.activity_all_media;
    }

    @Override
    public String getTopTitle() {
        return TorsaraApplication.getContext().getString(R.string.activity_all_media_header);
    }

    public static void start (Context context, ChatPreview chatPreview ){
        chatPreviewIn = chatPreview;
        Intent intent = new Intent(context , AllMediaActivity.class);

        context.startActivity(intent);
    }

}
