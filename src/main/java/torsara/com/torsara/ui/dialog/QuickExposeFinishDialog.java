/*
 * Final step of creating a quick expose, where the user can add a message. Finish logs analytics,
 * stores the message in MeetingManager, and asks MeetingManager to insert the current item,
 * passing getOnFinishAction as the callback. It then hides the keyboard and closes the dialog
 * without waiting. That callback sends the meeting to ServicePostMeeting.createNormal and posts
 * the result handling through a Handler, adding the returned meeting to MeetingManager and showing
 * an error toast on failure. Back logs a cancel event.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.serverapi.meeting.ServicePostMeeting;

public class QuickExposeFinishDialog extends TransparentDialog {
    /**
     * Kept for the GoogleAnalyticsManager calls.
     */
    final Context context;

    public QuickExposeFinishDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_expose_finish);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                LocalyticsManager.send(LocalyticsManager.SHARE_LOCATION_FUNNEL_4);
                GoogleAnalyticsManager.send(context, "Add message", "Create meeting", "Add_message_Done");
                EditText editText = ((EditText)findViewById(R.id.edit_text));
                // A value is stored on every Finish: the typed text, or an empty string when the
                // field is missing or empty.
                if (editText!=null && editText.getText()!=null && !editText.getText().toString().isEmpty()){
                MeetingManager.INSTANCE.setQuickExposeMsg(editText.getText().toString());}
                else{
                    MeetingManager.INSTANCE.setQuickExposeMsg("");
                }
                // This only starts the insertion; the dialog is dismissed two lines later, before
                // any callback from getOnFinishAction runs.
                MeetingManager.INSTANCE.insertCurrentTorsara(getOnFinishAction());
                // The keyboard is hidden while the window is still attached, because hideKayboard
                // needs the decor view's window token.
                hideKayboard();
                QuickExposeFinishDialog.this.dismiss();
            }
        });

        // A tap on the message field only logs an analytics event.
        findViewById(R.id.edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context, "Add message", "Create meeting", "Add_message_Text");
            }
        });
    }


    /**
     * The Handler is created on the calling thread, which is the main thread during the Finish
     * click, so the toast and dismiss calls below run there. The meeting received from
     * MeetingManager is passed on to createNormal.
     */
    private TAction<Meeting> getOnFinishAction(){
        final Handler handler = new Handler();

        return new TAction<Meeting>() {
            @Override
            public void execute(final Meeting meeting) {
                (new ServicePostMeeting(getContext())).createNormal(
                        meeting,
                        new TAction<Meeting>() {
                            @Override
                            public void execute(final Meeting param) {
                                // A non-null result is added to MeetingManager on the callback's
                                // own thread, before anything is posted.
                                if (param != null) {
                                    MeetingManager.INSTANCE.addMeeting(param);
                                }
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null meeting from createNormal counts as a failure,
                                        // just as the error callback does.
                                        if(param == null){
                                            Toast.makeText(getContext(), R.string.common_string_toast_error, Toast.LENGTH_SHORT).show();
                                        }
                                        QuickExposeFinishDialog.this.dismiss();
                                    }
                                });
                            }
                        },
                        new TAction<String>() {
                            @Override
                            public void execute(String param) {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), R.string.common_string_toast_error, Toast.LENGTH_SHORT).show();
                                        QuickExposeFinishDialog.this.dismiss();
                                    }
                                });
                            }
                        }
                );
            }
        };
    }

    /**
     * Hides the soft keyboard for this dialog's window, using flags 0.
     */
    public void hideKayboard(){
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The dialog is closed first, and then the cancel event is logged.
        super.onBackPressed();
        GoogleAnalyticsManager.send(context, "Add message", "Create meeting", "Add_message_Cancel");
    }
}
