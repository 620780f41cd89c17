/*
 * Inflates the chat input panel and wires its controls. Typing switches between the send button
 * and the other buttons; send reports analytics and passes the text to the ChatActionHandlable
 * listener; the camera button starts photo selection through the host activity or fragment.
 * Long-pressing the mic enters recording mode, which starts an AudioRecorder and a
 * TimerUpdateTask; the mic's touch listener ends the recording on release or cancels it when the
 * finger drags far enough. The handlers and the timer task share inRecordingModing, start and
 * originalSlideX, and recording mode must be left through switchToNonRecordingMode so the view
 * switcher flips back.
 */
package torsara.com.torsara.ui.custom_views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quickblox.chat.model.QBDialog;

import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.AudioRecorder;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;

public class ChatActionPanelView extends LinearLayout {

    Context context;
    private Activity activity;
    private Fragment fragment;
    /**
     * X position of the slide-to-cancel label before the first drag of a recording. It is null
     * until that drag, cleared again by switchToRecordingMode, and used to put the label back when
     * recording ends.
     */
    Integer originalSlideX = null;
    /**
     * True between switchToRecordingMode and switchToNonRecordingMode. TimerUpdateTask's
     * background loop also reads it to know when to stop.
     */
    boolean inRecordingModing = false;
    private AudioRecorder audioRecorder;
    /**
     * Time in ms when the current recording's timer started, set in TimerUpdateTask.onPreExecute.
     * switchToNonRecordingMode compares against it to reject recordings shorter than one second.
     */
    private long start;
    /**
     * Selects which analytics labels the send button reports.
     */
    private boolean isContainingMeet;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private QBDialog dialog;

    public void setDialog(QBDialog dialog) {
        this.dialog = dialog;
    }

    public QBDialog getDialog() {
        return dialog;
    }

    public void hideMsgCounter() {
        findViewById(R.id.msg_counter_layout).setVisibility(GONE);
    }

    public void isContainingMeet(boolean isContainingMeet) {
        this.isContainingMeet = isContainingMeet;
    }

    /**
     * Callbacks to the host. onTextSent comes from the send button and onSoundSent from a kept
     * recording; this class never calls onPhotoRequested.
     */
    public interface ChatActionHandlable {
        public void onTextSent(String msg);
        public void onSoundSent(String filepath);
        public void onPhotoRequested(String filepath);
    }

    private ChatActionHandlable chatActionHandlable;

    public ChatActionPanelView(Context context) {
        super(context);
        init(context);
    }

    public ChatActionPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setChatActionListener(ChatActionHandlable chatActionHandlable) {
        this.chatActionHandlable = chatActionHandlable;
    }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_chat_action_panel, this);

            ((EditText)findViewById(R.id.chat_input_text)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Exactly one of send_btn and other_btns is visible. Send appears as soon as
                    // there is any text, and an empty field brings the other buttons back.
                    if (s.toString().isEmpty()) {
                        findViewById(R.id.send_btn).setVisibility(GONE);
                        findViewById(R.id.other_btns).setVisibility(VISIBLE);
                    } else {
                        findViewById(R.id.send_btn).setVisibility(VISIBLE);
                        findViewById(R.id.other_btns).setVisibility(GONE);
                    }
                }
            });
            findViewById(R.id.send_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is sent on every tap, even when the field is empty.
                    if (isContainingMeet) {
                        GoogleAnalyticsManager.send(activity, "Group chat + meets", "Chat", "Group_chat_+_meets_Message_sent");
                    } else {
                        GoogleAnalyticsManager.send(activity, "Group chat", "Chat", "Group_chat_Message_sent");
                    }
                    if (findViewById(R.id.chat_input_text) != null) {
                        EditText editText = (EditText) findViewById(R.id.chat_input_text);
                        if (!editText.getText().toString().isEmpty()) {
                            if (chatActionHandlable != null) {
                                chatActionHandlable.onTextSent(editText.getText().toString());
                            }
                            // Clearing the field fires afterTextChanged with empty text, which
                            // hides send_btn again.
                            editText.setText("");
                        }

                    }
                }
            });

            final View mic = findViewById(R.id.btn_mic);
            final View cam = findViewById(R.id.btn_camera);
            final View slideCancel = findViewById(R.id.chat_slide_to_cancel);
            final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
            Animation slide_in_left = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            Animation slide_out_right = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
            viewSwitcher.setInAnimation(slide_in_left);
            viewSwitcher.setOutAnimation(slide_out_right);
            cam.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity takes precedence over the fragment. With neither set, the tap
                    // does nothing.
                    if (activity != null) {
                        MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(activity);
                    } else if (fragment != null) {
                        MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(fragment);
                    }
                }
            });

            mic.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    switchToRecordingMode();
                    // Returning true consumes the long press once recording has started.
                    return true;
                }
            });

            mic.setOnTouchListener(new OnTouchListener() {

                // Set when a drag cancels the recording, so the ACTION_UP that ends the same
                // gesture does not stop it a second time. It is cleared on each new ACTION_DOWN.
                boolean wasCanceled = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isConsumed = true;

                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Releasing while recording, without a cancel, ends the recording and
                        // keeps it. In every other case the event is left unconsumed so the mic's
                        // own click and long-click handling still receives it.
                        if (inRecordingModing && !wasCanceled) {
                            switchToNonRecordingMode(false);
                        }
                        else {
                            isConsumed = false;
                        }
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        if (inRecordingModing) {
                            // The X coordinate is relative to the mic view, so the cancel label
                            // follows the finger. Its place before the first drag is kept for the
                            // restore.
                            if (originalSlideX == null) {
                                originalSlideX = (int) slideCancel.getX();
                            }
                            slideCancel.setX(event.getX());
                            // A drag more than 400 px from the mic's left edge in either direction
                            // cancels the recording; for example, x = -450 gives 450 > 400.
                            if (Math.abs(event.getX()) > 400) {
                                wasCanceled = true;
                                switchToNonRecordingMode(true);
                            }
                        }
                        else {
                            isConsumed = false;
                        }

                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        wasCanceled = false;
                        // ACTION_DOWN is left unconsumed so the view still runs its own long-press
                        // detection, which is what leads to switchToRecordingMode.
                        isConsumed = false;
                    }
                    else {
                        isConsumed = false;
                    }
                    return isConsumed;
                }
            });

        }
    }

    /**
     * Reverses switchToRecordingMode; the two showNext calls must alternate so the switcher
     * returns to the input view. The recorder is stopped first, and a recording under 1000 ms only
     * shows a hint. For example, a release after 800 ms sends nothing, while a recording of 2500
     * ms that was not canceled passes its file path to onSoundSent.
     */
    private void switchToNonRecordingMode(boolean wasCanceled) {
        // Clearing this flag also ends TimerUpdateTask's loop within about 500 ms.
        inRecordingModing = false;
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
        View slideCancel = findViewById(R.id.chat_slide_to_cancel);
        viewSwitcher.showNext();
        if (originalSlideX != null) {
            slideCancel.setX(originalSlideX);
        }
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        if (new Date().getTime() - start < 1000) {
            Toast.makeText(getContext(), "Hold to record", Toast.LENGTH_SHORT).show();
        }
        else if (!wasCanceled) {
            if (audioRecorder != null && audioRecorder.getRecordingFileName() != null) {
                chatActionHandlable.onSoundSent(audioRecorder.getRecordingFileName());
            }
            else {
                Toast.makeText(getContext(), "Error - Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Refreshes record_timer about every 500 ms while recording. The background thread only sleeps
     * and calls publishProgress; onProgressUpdate then runs on the UI thread and formats the time
     * elapsed since start.
     */
    class TimerUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling UI thread inside execute, so start is set before any release can
            // read it.
            start = new Date().getTime();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (ChatActionPanelView.this.inRecordingModing) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            String toDisplay = DateUtils.toTimerString(new Date().getTime() - start);
            ((TextView)findViewById(R.id.record_timer)).setText(""+toDisplay);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Creates a new recorder for each recording, flips the switcher, and sets inRecordingModing
     * before the timer task starts, because doInBackground exits immediately while the flag is
     * false. Clearing originalSlideX makes the next drag record the label's resting position
     * afresh.
     */
    private void switchToRecordingMode() {
        audioRecorder = new AudioRecorder();
        audioRecorder.init();
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
        viewSwitcher.showNext();
        inRecordingModing = true;
        originalSlideX = null;
        if (audioRecorder != null) {
            audioRecorder.start();
        }
        // The first progress update arrives after about 500 ms, so the 00:00 set just after this
        // call stays visible until then.
        new TimerUpdateTask().execute();
        ((TextView)findViewById(R.id.record_timer)).setText("00:00");
    }


    /**
     * A sum of 0 hides the badge but keeps its space (INVISIBLE), 1 to 99 show the number, and
     * anything from 100 up shows +99; for example, 150 shows +99.
     */
    public void reloadUnreadMsgCounter(int sum) {
        TextView textView = (TextView)findViewById(R.id.unread_msg_counter);
        if (sum == 0) {
            textView.setText(String.valueOf(sum));
            textView.setVisibility(INVISIBLE);
        }
        else if (sum < 100) {
            textView.setText(String.valueOf(sum));
            textView.setVisibility(VISIBLE);
        }
        else {
            textView.setText("+99");
            textView.setVisibility(VISIBLE);
        }
    }

}
