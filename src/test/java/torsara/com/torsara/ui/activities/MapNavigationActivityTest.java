package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.ui.MapHubTestCase;

public class MapNavigationActivityTest extends MapHubTestCase {

    @Test
    public void pagesBadgeNewChatAndMenu() throws Exception {
        signIn(DANA);
        int yossi = login(YOSSI).getInt("xmpp_user_id");
        final MapNavigationActivity hub = Robolectric.buildActivity(MapNavigationActivity.class,
                new Intent(app, MapNavigationActivity.class)).setup().get();
        waitFor("the chat login", () -> hub.findViewById(R.id.friends_btn_pb).getVisibility() == View.GONE);
        ViewPager pager = hub.findViewById(R.id.view_pager);

        hub.findViewById(R.id.btn_friends).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.new_chat_btn).getVisibility());

        final TextView badge = hub.findViewById(R.id.unread_friends_msg_counter);
        sendAs(yossi, "Where are you?");
        waitFor("one unread", () -> badge.getText().toString().equals("1"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // 99 more people write once each: past 99 the badge says "99+".
        for (int i = 1; i <= 99; i++) {
            sendAs(200000 + i, "Hi");
        }
        waitFor("99+ unread", () -> badge.getText().toString().equals("99+"));

        hub.findViewById(R.id.new_chat_btn).performClick();
        Intent who = shadowOf(hub).getNextStartedActivity();
        assertEquals(WhoActivity.class.getName(), who.getComponent().getClassName());
        assertEquals(WhoActivity.STRAT_CHAT, who.getIntExtra(WhoActivity.SET_FROM_SCREEN, -1));

        hub.findViewById(R.id.btn_map).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.new_chat_btn).getVisibility());

        hub.findViewById(R.id.btn_menu).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }
}
