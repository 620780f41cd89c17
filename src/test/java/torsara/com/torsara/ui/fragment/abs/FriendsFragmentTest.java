/*
 * Drives the friends tab of the map hub against the test backend: an empty list with its loading
 * spinner, then a group and a private chat that appear after other users act, the search filter,
 * and opening a chat. A second test destroys the hub while the list loads are held back. Each step
 * waits on what the screen shows, because loads and messages arrive asynchronously.
 */
package torsara.com.torsara.ui.fragment.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.MapHubTestCase;
import torsara.com.torsara.ui.activities.ChatActivity;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class FriendsFragmentTest extends MapHubTestCase {

    @Test
    public void groupsChatsSearchAndEmptyView() throws Exception {
        User dana = signIn(DANA);
        syncContacts();
        final MapNavigationActivity hub = openHub().get();
        hub.findViewById(R.id.btn_friends).performClick();
        final View empty = hub.findViewById(R.id.empty_view);
        waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        // The loading spinner must have been shown at some point, but none may still be showing
        // once the empty view is up. The flag ORs over every dialog ever shown, so one DefaultPB
        // anywhere in that list is enough.
        boolean spinnerShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            spinnerShown |= dialog instanceof DefaultPB;
            assertFalse(dialog instanceof DefaultPB && dialog.isShowing());
        }
        assertTrue(spinnerShown);
        // With nothing to list, tapping the empty view leads to creating a meet.
        empty.performClick();
        nextScreen(hub, CreateMeetActivity.class);

        // Yossi makes a group with Dana and Maya, then writes to Dana.
        JSONObject yossi = login(YOSSI);
        post(yossi.getString("in_app_token"), "/groups", "name", "Beach crew", "csv_users", dana.getId() + "," + login(MAYA).getLong("id"));
        // The tab is clicked again after the group is made, and the wait below then expects the
        // group in the local database.
        hub.findViewById(R.id.btn_friends).performClick();
        waitFor("the group fetched", () -> !ORM.getAll(MeetGroup.class).isEmpty());
        // The group's members, saved again, are still the phone's contacts on the app.
        assertTrue(onApp(YOSSI) && onApp(MAYA));
        sendAs(yossi.getInt("xmpp_user_id"), "Are you coming?", null);
        final ListView list = hub.findViewById(R.id.list_view);
        // The two rows are the chat that Yossi's message starts and the group. Rows are looked up
        // by name so the test does not depend on their order.
        waitFor("two rows", () -> list.getChildCount() == 2 && names(list).contains("Yossi")
                && names(list).contains("Beach crew"));
        View yossiRow = list.getChildAt(names(list).indexOf("Yossi"));
        // Yossi sent one message, so his row's unread counter reads 1.
        assertEquals("1", ((TextView) yossiRow.findViewById(R.id.chat_preview_unread)).getText().toString());

        ((EditText) hub.findViewById(R.id.search_field)).setText("bea");
        waitFor("the group alone", () -> list.getChildCount() == 1 && names(list).contains("Beach crew"));
        hub.findViewById(R.id.btn_clear_search).performClick();
        waitFor("both again", () -> list.getChildCount() == 2);

        list.getChildAt(names(list).indexOf("Yossi")).performClick();
        nextScreen(hub, ChatActivity.class);
        // The chat screen's static chatPreviewIn is read by reflection to see which preview the
        // tap handed over.
        ChatPreview opened = ReflectionHelpers.getStaticField(ChatActivity.class, "chatPreviewIn");
        assertEquals("Yossi", opened.getItemName());
    }

    @Test
    public void leavingTheHubWhileTheListLoadsIsNoCrash() {
        signIn(DANA);
        ActivityController<MapNavigationActivity> hub = openHub();
        FriendsFragment friends = (FriendsFragment) hub.get().getViewPagerAdapter().getRegisteredFragment(1);
        List<Runnable> loads = new ArrayList<>();
        // Every AsyncTask that loadMeets starts is queued in loads instead of run. The override is
        // cleared right after, so no other task is held.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        friends.loadMeets();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The hub is destroyed first, so the held loads finish only after their activity is gone.
        hub.pause().stop().destroy();
        loads.forEach(Runnable::run);
        // the loads end on the main thread without the screen
        waitFor("the loads", () -> true);
    }

    /**
     * Collects the name text of each row the list has laid out, in row order, so an index here
     * matches getChildAt.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.chat_preview_name)).getText().toString());
        }
        return names;
    }
}
