/*
 * Main screen: a pager that cannot be swiped, with the map fragment on page 0 and the friends
 * fragment on page 1, switched by bottom bar buttons that also open the menu or start a new chat.
 * onCreate sends funnel events, asks for one network location fix, builds the pager and buttons,
 * gives the current user's XMPP credentials to QuickBlox, starts GCM registration and draws the
 * unread badge. As chat listener, registered in onResume, it hides the friends spinner on login
 * and refreshes the badge on new or fetched messages. Back opens a quit dialog or returns from
 * friends to map.
 */
package torsara.com.torsara.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.gcm.GCMController;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.Foreground;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.services.MeetingUpdaterService;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;
import torsara.com.torsara.ui.adapters.MainPagerAdapter;
import torsara.com.torsara.ui.custom_views.NonSwipeableViewPager;
import torsara.com.torsara.ui.dialog.QuitAppDialog;
import torsara.com.torsara.ui.fragment.abs.BackableFragment;
import torsara.com.torsara.ui.fragment.abs.FriendsFragment;
import torsara.com.torsara.ui.fragment.abs.MapViewFragment;

/**
 * Implements the QuickBlox chat listener so chat callbacks can update the unread badge, the
 * friends spinner and the pager fragments.
 */
public class MapNavigationActivity extends TorsaraActivity implements QuickBloxManager.ChatListener {	
    /**
     * The last quit dialog created; handleBackPress checks it so a second dialog is not opened
     * while one is still showing.
     */
    private QuitAppDialog quitAppDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			// Step 1 of each funnel is sent every time onCreate runs; switchToFriends sends step 2
			// of two of these funnels.
			LocalyticsManager.send(LocalyticsManager.CREATE_GROUP_FUNNEL_1);
			LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_1);
			LocalyticsManager.send(LocalyticsManager.SHARE_LOCATION_FUNNEL_1);

			// Runs before setContentView because it only talks to LocationManager and touches no
			// views.
			initLocation();

		// The layout must be set before initPager, initButtons and the friends_btn_pb lookup
		// below, or findViewById would return null.
		setContentView(R.layout.activity_fragment_container);

		
		initPager();
		initButtons();

			// Credentials are handed to QuickBlox only when a current user exists.
			if (UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null) {
				QuickBloxManager.getInstance().setCurrentQBUser(
						UserManager.getInstance().getCurrentUser().getXmppId(),
						UserManager.getInstance().getCurrentUser().getXmppUserName(),
						UserManager.getInstance().getCurrentUser().getXmppPassword());
			}

        TorsaraApplication.firstChatInit();

			GCMController.registerInBackground(this);

			// The spinner on the friends button stays visible until chat is logged in; here it is
			// hidden at once if login already happened, otherwise onChatLogin hides it.
			if (QuickBloxManager.getInstance().isLoggedIn()) {
				findViewById(R.id.friends_btn_pb).setVisibility(View.GONE);
			}

		// init message counter view
		reloadCounter();
	}

	/**
	 * Ties the chat session to app visibility: coming to the foreground calls initChat, going to
	 * the background calls closeChat.
	 */
	private void setupGlobalAppCallbacks() {
        Foreground.Listener myListener = new Foreground.Listener() {
            public void onBecameForeground() {
                initChat();
            }

            public void onBecameBackground() {
                closeChat();
            }
        };
        Foreground.get().addListener(myListener);
    }

	private void initChat() {
    }

    /**
     * Removes chat updates first, then logs out, on a new thread so the calling thread is not held
     * up by the logout.
     */
    private void closeChat() {
        new Thread(new Runnable() {
            public void run() {
                QuickBloxManager.getInstance().removeAllUpdates();
                QuickBloxManager.getInstance().logout();
            }
        }).start();
    }

	/**
	 * Replaces the current user with a placeholder that has only a server name and a picture URL.
	 */
	private void setTestUser() {
		User user = new User();
		user.setServerName("Test User");
		user.setPicUrl("https://images.example/test_user.jpg");
		UserManager.getInstance().setCurrentUser(user);
	}

	/**
	 * Each bottom bar listener first sends analytics based on the registered fragments, then
	 * performs its action.
	 */
	private void initButtons() {
		findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                sendAnalyticsOnMapBtnPressed();
				// The MapNavigationActivity.super form reaches the TorsaraActivity implementation
				// from inside the anonymous listener.
				MapNavigationActivity.super.refreshMeetings();
				switchToMap();
			}
		});
		
		findViewById(R.id.btn_friends).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MeetingManager.INSTANCE.isShowingMeetings()) {
					GoogleAnalyticsManager.send(MapNavigationActivity.this, "Map meet top", "Map", "Map_meet_top_Meeting");
				}

				NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
				// Requires the adapter to be a MainPagerAdapter and page 0 to be registered as a
				// MapViewFragment; these casts and the call below are not guarded.
				MapViewFragment frag = (MapViewFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0);
				if (frag.isMiniMeetViewInExposeMose()) {
					GoogleAnalyticsManager.send(MapNavigationActivity.this, "Shared map","Shared location", "Shared_map_Torsara");
				}
				
				MapNavigationActivity.super.refreshMeetings();
				switchToFriends();
			}
		});
		
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                sendAnalyticsOnMenuBtnPressed();
				startActivity(new Intent(MapNavigationActivity.this, MenuActivity.class));
				overridePendingTransition(R.anim.quick_in_from_right, R.anim.hold);
			}
		});
		
		findViewById(R.id.new_chat_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                sendAnalyticsOnPlusBtnPressed();
				Intent i = new Intent(MapNavigationActivity.this, WhoActivity.class);
				i.putExtra("is_from_quick_expose", WhoActivity.STRAT_CHAT);
				startActivity(i);
			}
		});
	}

	/**
	 * Shows page 1: sends funnel step 2 and a "Friends" screen view, moves the pager, reloads
	 * meets, highlights the friends tab and refreshes the badge.
	 */
	private void switchToFriends() {
	    LocalyticsManager.send(LocalyticsManager.CREATE_GROUP_FUNNEL_2);
	    LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_2);

	    // A new tracker is built on each switch, and the screen name is set before the hit so the
	    // screen view is recorded under "Friends".
	    Tracker mTracker = GoogleAnalytics.getInstance(MapNavigationActivity.this).newTracker("UA-XXXXXXXX-X");
	    mTracker.setScreenName("Friends");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		viewPager.setCurrentItem(1, true);
		
		// Meets are reloaded only when page 1 already has a registered FriendsFragment; otherwise
		// the reload is skipped.
		if (viewPager.getAdapter() != null && viewPager.getAdapter() instanceof MainPagerAdapter && 
		        ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) != null && 
		        ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) instanceof FriendsFragment) {
			((FriendsFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1)).loadMeets();
		}
		
		((TextView) findViewById(R.id.btn_map_text)).setTextColor(getResources().getColor(R.color.white_30));
		((TextView) findViewById(R.id.btn_friends_text)).setTextColor(getResources().getColor(R.color.white));
		// Friends tab is highlighted with full white text and its circle; the new chat button is
		// shown only while this page is active.
		findViewById(R.id.btn_friends_circle).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_map_circle).setVisibility(View.GONE);
		findViewById(R.id.new_chat_btn).setVisibility(View.VISIBLE);
		// refresh counter
		reloadCounter();
	}
	
	/**
	 * Public so code outside the bar buttons, such as onBackPressed, can return to page 0; unlike
	 * switchToFriends it sends no funnel events.
	 */
	public void switchToMap() {
	    Tracker mTracker = GoogleAnalytics.getInstance(MapNavigationActivity.this).newTracker("UA-XXXXXXXX-X");
		mTracker.setScreenName("MapView");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		viewPager.setCurrentItem(0, true);

		((TextView) findViewById(R.id.btn_map_text)).setTextColor(getResources().getColor(R.color.white));
		((TextView) findViewById(R.id.btn_friends_text)).setTextColor(getResources().getColor(R.color.white_30));
		// Hidden items use INVISIBLE here, so they keep their layout space, while switchToFriends
		// hides the map circle with GONE.
		findViewById(R.id.btn_map_circle).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_friends_circle).setVisibility(View.INVISIBLE);
		findViewById(R.id.new_chat_btn).setVisibility(View.INVISIBLE);
		
		// The map fragment reloads its current conversation and then its bubble, only if page 0
		// holds a registered MapViewFragment.
		if (viewPager.getAdapter() != null && viewPager.getAdapter() instanceof MainPagerAdapter && 
		        ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0) != null &&
		        ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0) instanceof MapViewFragment) {
			((MapViewFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0)).loadCurrentConversation();
			((MapViewFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0)).loadBubble();
		}
    // refresh counter
		reloadCounter();
	}
	
	/**
	 * The adapter is built on the framework FragmentManager, and the pager starts on the map page.
	 */
	private void initPager() {
		NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new MainPagerAdapter(getFragmentManager()));
		viewPager.setCurrentItem(0, true);
	}
	
	/**
	 * Requests one location fix from the network provider, delivered on the main looper. On a fix
	 * the coordinates are stored in LocManager, passed to its onLocationChanged, and
	 * LocManager.initSingleUpdate is started. If the request throws, for example a
	 * SecurityException without location permission or an IllegalArgumentException for an unknown
	 * provider, initSingleUpdate is started directly instead.
	 */
	private void initLocation() {
		LocationManager lm;
		String context = Context.LOCATION_SERVICE;
		lm = (LocationManager) getSystemService(context);
		String provider = LocationManager.NETWORK_PROVIDER;
		try {
			lm.requestSingleUpdate(provider, new LocationListener() {
				
				@Override
				public void onStatusChanged(final String provider, final int status, final Bundle extras) {					
				}
				
				@Override
				public void onProviderEnabled(final String provider) {
				}
				
				@Override
				public void onProviderDisabled(final String provider) {
				}
				
				@Override
				public void onLocationChanged(Location loc) {
					// Static last latitude and longitude are stored before the LocManager instance
					// handles the same location.
					LocManager.setLastLat(loc.getLatitude());
					LocManager.setLastLon(loc.getLongitude());
					LocManager.getInstance().onLocationChanged(loc);
					LocManager.getInstance().initSingleUpdate(MapNavigationActivity.this);
				}
			}, getMainLooper());
		} catch (Exception e) {
			LocManager.getInstance().initSingleUpdate(this);
		}
	}
	
	/**
	 * The friends spinner is shown on every resume and hidden again at once if chat is already
	 * logged in; otherwise onChatLogin hides it. The activity is registered as chat listener after
	 * removeAllUpdates is called.
	 */
	@Override
	public void onResume() {
		super.onResume();
		findViewById(R.id.friends_btn_pb).setVisibility(View.VISIBLE);
		if (QuickBloxManager.getInstance() != null) {
			QuickBloxManager.getInstance().removeAllUpdates();
			QuickBloxManager.getInstance().addChatListener(this);
		}
		if (QuickBloxManager.getInstance().isLoggedIn()) {
			findViewById(R.id.friends_btn_pb).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the pager's adapter only when the pager view exists and its adapter is a
	 * MainPagerAdapter, otherwise null, so callers must check for null.
	 */
	public MainPagerAdapter getViewPagerAdapter() {
        return (findViewById(R.id.view_pager) != null &&
                ((NonSwipeableViewPager) findViewById(R.id.view_pager)).getAdapter() != null &&
                ((NonSwipeableViewPager) findViewById(R.id.view_pager)).getAdapter() instanceof MainPagerAdapter) ?
                        (MainPagerAdapter) ((NonSwipeableViewPager) findViewById(R.id.view_pager)).getAdapter() : null;
    }
	
	/**
	 * Three cases in order: page 0 whose BackableFragment allows back opens the quit dialog, page
	 * 1 with the same condition opens it too, and any other back on page 1 returns to the map. On
	 * page 0 when the fragment does not allow back nothing happens, because super.onBackPressed is
	 * never called.
	 */
	@Override
	public void onBackPressed() {
	    if (getViewPagerAdapter() != null && findViewById(R.id.view_pager) != null && 
	            ((ViewPager) findViewById(R.id.view_pager)).getCurrentItem() == 0 && 
	            getViewPagerAdapter().getRegisteredFragment(0) instanceof BackableFragment &&
	            ((BackableFragment) getViewPagerAdapter().getRegisteredFragment(0)).allowBackPressed()) {
	        handleBackPress();
	    }
	    else if (getViewPagerAdapter() != null && findViewById(R.id.view_pager) != null && 
                ((ViewPager) findViewById(R.id.view_pager)).getCurrentItem() == 1 && 
                getViewPagerAdapter().getRegisteredFragment(1) instanceof BackableFragment &&
                ((BackableFragment) getViewPagerAdapter().getRegisteredFragment(1)).allowBackPressed()) {
            handleBackPress();
        }
	    else if (getViewPagerAdapter() != null && findViewById(R.id.view_pager) != null &&
	            ((ViewPager) findViewById(R.id.view_pager)).getCurrentItem() == 1) {
	        // getting back to map view for circle adjustment
	        switchToMap();
	    }
	}
	
	/**
	 * Confirming the dialog stops location updates and the meeting updater service, finishes the
	 * activity and then ends the whole process with System.exit(0).
	 */
	private void handleBackPress() {
	    if (quitAppDialog == null || !quitAppDialog.isShowing()) {
	        quitAppDialog = new QuitAppDialog(this, new Action() {
                    @Override
                    public void execute() {
                        LocManager.getInstance().stopUpdates(MapNavigationActivity.this);
                        MeetingUpdaterService.stopService();
                        finish();
                        System.exit(0);
                    }
                    
                });
	        quitAppDialog.show();
	    }
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RLog.d("test", "test");
	}

	/**
	 * Hides the friends spinner and passes the login on to the pager adapter when it exists.
	 */
	@Override
	public void onChatLogin() {
		findViewById(R.id.friends_btn_pb).setVisibility(View.GONE);
		if (getViewPagerAdapter() != null) {
		    getViewPagerAdapter().notifyChatLogin();
		}
	}

    /**
     * The badge is refreshed first, then the friends list reloads its meets when page 1 holds a
     * registered FriendsFragment.
     */
    @Override
    public void onIncomingChatMessage(ChatMessage chatMessage) {
        reloadCounter();
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        if (viewPager.getAdapter() != null && viewPager.getAdapter() instanceof MainPagerAdapter &&
                ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) != null &&
                ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) instanceof FriendsFragment) {
            ((FriendsFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1)).loadMeets();
        }
    }

    /**
     * Compares a message's chat with the first of the current active meets. For a group meet, both
     * group ids must match; otherwise the first other attendee's user id must equal the chat
     * user's id. Returns false when there is no current meet, the message or its chat is null, or
     * a meet without a group has no other attendees.
     */
    private boolean isCurrentChat(ChatMessage chatMessage) {
        boolean result = false;
        if (MeetingManager.INSTANCE != null && MeetingManager.INSTANCE.hasCurrentMeet()) {
            Meeting meeting = MeetingManager.INSTANCE.getCurrentActiveMeets().get(0);
            if (chatMessage != null && chatMessage.getChat() != null) {
                if (meeting.getGroup() != null) {
                    result = (chatMessage.getChat().getGroup() != null && meeting.getGroup().getId().equals(chatMessage.getChat().getGroup().getId()));
                }
                else {
                    if (meeting.getOtherAttendees() != null && meeting.getOtherAttendees().size() > 0) {
                        result = (chatMessage.getChat().getUser() != null && 
                                meeting.getOtherAttendees().get(0).getUser().getId().equals(chatMessage.getChat().getUser().getId()));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onFetchOldMessages() {
        reloadCounter();
    }
    
    /**
     * Reads the total unread count on the calling thread, then updates the badge on the UI thread
     * so it can be called from chat callbacks. A count of 0 hides the badge with empty text; any
     * other count below 100, negatives included, is shown as it is, and 100 or more shows "99+",
     * so 7 shows "7" and 150 shows "99+".
     */
    public void reloadCounter() {
        final TextView counterTextView = (TextView) findViewById(R.id.unread_friends_msg_counter);
        final int counter = ChatConversationCache.getInstance().getTotalUnreadCounter();
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (counter == 0) {
                    counterTextView.setText("");
                    counterTextView.setVisibility(View.GONE);
                }
                else {
                    if (counter < 100) {
                        counterTextView.setText(String.valueOf(counter));
                    }
                    else {
                        counterTextView.setText("99+");
                    }
                    counterTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * Public for callers outside the menu listener. The tutorial event is sent only when the page
     * 0 map fragment is showing its tutorial; the "Meets full" event is sent whenever page 1 is
     * registered as a FriendsFragment, whichever page is showing.
     */
    public void sendAnalyticsOnMenuBtnPressed() {
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        if (((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0) instanceof MapViewFragment &&
                ((MapViewFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0)).isShowingTutorial()) {
            GoogleAnalyticsManager.send(this, "Map tutorial", "Tutorial", "Map_tutorial_Menu");
        }
        if (((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) instanceof FriendsFragment) {
            GoogleAnalyticsManager.send(this, "Meets full", "Meets", "Meets_full_Sidebar");
        }
    }
    
    /**
     * Sends up to three events: "Meets full" when page 1 is a FriendsFragment, "Shared map" when
     * the map fragment's mini meet view is in expose mode, and always "Meets_Map".
     */
    private void sendAnalyticsOnMapBtnPressed() {
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        if (((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) instanceof FriendsFragment) {
            GoogleAnalyticsManager.send(this, "Meets full", "Meets", "Meets_full_Map");
        }
        if (((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0) instanceof MapViewFragment) {
            MapViewFragment frag = (MapViewFragment) ((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0);
            if (frag.isMiniMeetViewInExposeMose()) {
                GoogleAnalyticsManager.send(this, "Shared map", "Shared location", "Shared_map_Sidebar");
            }    
        }
        GoogleAnalyticsManager.send(this, "Meets", "Meeting", "Meets_Map");         
    }
    
    /**
     * Sends "Meets full" only when page 1 is a FriendsFragment, then always sends "Meets_Add".
     */
    private void sendAnalyticsOnPlusBtnPressed() {
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        if (((MainPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(1) instanceof FriendsFragment) {
            GoogleAnalyticsManager.send(this, "Meets full", "Meets", "Meets_full_Add");
        }    
        
        GoogleAnalyticsManager.send(this, "Meets", "Meeting", "Meets_Add");  
    }
}
