/*
 * Drives the map hub after sign-in, once its chat login spinner is gone: the friends tab, its
 * unread badge fed by messages another user sends, the new-chat button, the map tab and the menu.
 * Each step taps a view and checks the pager page, a visibility or the intent of the next screen.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import torsara.com.torsara.R;
import torsara.com.torsara.ui.MapHubTestCase;

public class MapNavigationActivityTest extends MapHubTestCase {

    @Test
    public void pagesBadgeNewChatAndMenu() throws Exception {
        signIn(DANA);
        int yossi = login(YOSSI).getInt("xmpp_user_id");
        final MapNavigationActivity hub = openHub().get();
        // The steps below rely on the chat being connected, and the spinner on the friends button
        // going away is taken as that signal.
        waitFor("the chat login", () -> hub.findViewById(R.id.friends_btn_pb).getVisibility() == View.GONE);
        ViewPager pager = hub.findViewById(R.id.view_pager);

        hub.findViewById(R.id.btn_friends).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.new_chat_btn).getVisibility());

        final TextView badge = hub.findViewById(R.id.unread_friends_msg_counter);
        sendAs(yossi, "Where are you?", null);
        // One message from Yossi makes the badge show "1".
        waitFor("one unread", () -> badge.getText().toString().equals("1"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        for (int i = 0; i < 99; i++) {
            sendAs(yossi, "Hello?", null);
        }
        // 1 + 99 = 100 unread messages is more than two digits, so the badge is expected to read
        // "99+" rather than the count.
        waitFor("99+ unread", () -> badge.getText().toString().equals("99+"));

        hub.findViewById(R.id.new_chat_btn).performClick();
        Intent who = nextScreen(hub, WhoActivity.class);
        // Reading with a default of -1 makes a missing extra fail the assertion instead of
        // matching by chance.
        assertEquals(WhoActivity.STRAT_CHAT, who.getIntExtra(WhoActivity.SET_FROM_SCREEN, -1));

        hub.findViewById(R.id.btn_map).performClick();
        assertEquals(0, pager.getCurrentItem());
        // On the map page the new-chat button is hidden again, INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.new_chat_btn).getVisibility());

        hub.findViewById(R.id.btn_menu).performClick();
        nextScreen(hub, MenuActivity.class);
    }
}
