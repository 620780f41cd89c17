/*
 * Shows the user's first active meeting on a map: the user's own marker, the meeting-place marker,
 * markers for other attendees who share their location, and routes from the user to the place or
 * to a tapped attendee. A meeting header, a meetings list and a slide-up chat panel for that
 * meeting sit around the map. onLoaded sets up the map fragment, chat panel, buttons and greeting,
 * and refreshMeetings picks one of three modes from MeetingManager's active-meet list, then
 * redraws through refreshMyIcon, refreshMeetingMarkers and refreshMeetMarker. Polling, the header
 * timer and posted redraws share one lazily made handler whose callbacks onDestroyView drops.
 * Index 0 of MeetingManager.INSTANCE's active-meet list is treated as the displayed meeting
 * everywhere, and that manager's state is shared with the rest of the app.
 */
package torsara.com.torsara.ui.fragment.abs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.interfaces.wrappers.TAction2Params;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.PathUtil;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.UserDialogMap;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.framework.services.MeetingUpdaterService;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.activities.WhoActivity;
import torsara.com.torsara.ui.adapters.MiniMeetsAdapter;
import torsara.com.torsara.ui.custom_views.AnimatableMarker;
import torsara.com.torsara.ui.custom_views.ChatActionPanelView;
import torsara.com.torsara.ui.custom_views.GoogleMapAnimator;
import torsara.com.torsara.ui.custom_views.MiniMeetView;
import torsara.com.torsara.ui.custom_views.fontableviews.FontableButton;
import torsara.com.torsara.ui.custom_views.marker_options.FriendMarker;
import torsara.com.torsara.ui.custom_views.marker_options.MeetMarker;
import torsara.com.torsara.ui.custom_views.marker_options.TorsaraMarker;
import torsara.com.torsara.ui.custom_views.marker_options.MyMarker;
import torsara.com.torsara.ui.fragment.ChatFragment;
import torsara.com.torsara.ui.partials.SlidingMenuPartial;

/**
 * As a ChatListener it receives chat login, incoming-message and old-message callbacks. Its own
 * ChatActionHandlable methods are empty because panel events are routed through the anonymous
 * listeners set in initChatLine and initChatPanelCallBacks.
 */
public class MapViewFragment extends BaseFragment implements BackableFragment, ChatActionPanelView.ChatActionHandlable, QuickBloxManager.ChatListener {
    /**
     * Used both as the initial camera zoom and as a floor when recentering on the user. A camera
     * at zoom 12 is raised to 17, while one at 19 keeps 19.
     */
    private static final float DEFAULT_MAP_ZOOM = 17;
    /**
     * Initial value of currentMarkerOptionsMode, meaning no overlay layout has been configured
     * yet.
     */
    private static final int NONE = -1;
    /**
     * Values stored in currentMapMode by the three switchTo methods. Before the first switch the
     * field holds 0, which matches none of them, so the my-location button treats that state like
     * a meetings mode.
     */
    private static final int NO_MEETS = 1;
    private static final int MEETINGS = 2;
    private static final int QUICK_EXPOSE = 3;
    /**
     * Tag under which the chat fragment is added to fragment_layout and later looked up so it can
     * be removed or reused.
     */
    private static final String CHAT_FRAGMENT = "chat_fragment";
    private static final int CREATE_NORMAL_MEET_REQUEST = 1024 * 4;
    /**
     * Key in the default shared preferences recording that the first-run tutorial overlay has been
     * shown.
     */
    private static final String MAP_TUTORIAL_SHOWED = "map_tutorial_showed";
    /**
     * Created in testMap. onDestroyView stops it when present, because its frames run outside the
     * fragment's own handler.
     */
    GoogleMapAnimator gma;
    /**
     * True between the panel's expanded and collapsed callbacks. It gates the open and close
     * buttons and back handling, and decides whether incoming messages go into the chat list or
     * only update the unread counter.
     */
    private boolean isChatOpened = false;
    private boolean isRefreshingIcons = false;
    /**
     * Layout the marker overlay was last configured for (MEET or ME), so its visibility toggles
     * run only when the tapped marker kind changes.
     */
    private int currentMarkerOptionsMode = NONE;
    /**
     * Overlay kinds for currentMarkerOptionsMode. They reuse the numbers of the map-mode constants
     * but form a separate set.
     */
    private static final int MEET = 1;
    private static final int FRIEND = 2;
    private static final int ME = 3;
    /**
     * When true, each refreshMyIcon recenters the camera on the user. The my-location button sets
     * it, and any touch on the map's touch catcher or the show-all branch clears it.
     */
    boolean focusOnMe = false;
    /**
     * Flipped at the start of each my-location tap. After the flip, true selects fitting every
     * marker in view and false selects focusing on the user.
     */
    private boolean isShowAllMarkers = true;
    private MyMarker myMarker;
    private MeetMarker meetMarker;
    /**
     * Maps attendee user id to that attendee's marker. It is rebuilt on each refreshMeetingMarkers
     * so that markers of attendees no longer shown are removed.
     */
    HashMap<Long, FriendMarker> friendsMarkers;
    private int currentMapMode;
    /**
     * Lazily built list footer and header buttons. Reusing the same instances lets
     * removeFooterView and removeHeaderView find them before one is added again.
     */
    private FontableButton listFooterBtn;
    private FontableButton listHeaderBtn;
    /**
     * Shared by the meeting poll, the header timer and posted marker refreshes. onDestroyView
     * clears all of its callbacks at once.
     */
    private Handler mainHandler;
    private ChatFragment chatFragment;
    /**
     * Built from the first active meeting in loadHeader and loadCurrentConversation. Chat sends
     * are refused with a toast while it is null.
     */
    private ChatPreview currentChatPreview;
    /**
     * Looked up from ChatConversationCache by chat id, and kept while its group or user id still
     * matches currentChatPreview.
     */
    private ChatConversation currentChatConversations;
    /**
     * Assigned by the dialog callbacks in getXxmpInfo for group members, then handed to the chat
     * panel and to each outgoing message.
     */
    private QBDialog currentDialog;
    /**
     * Route drawn during a normal meeting between a tapped attendee and the user, paired with that
     * attendee in friendInPolyline. Each poll redraws it toward the attendee's latest position.
     */
    private Polyline friendPolyLineInMeet;
    private User friendInPolyline;
    /**
     * Routes added through getAddPolylineAction: the route to the meeting place, or in quick
     * expose the route to a tapped attendee. clearPolylines removes them together.
     */
    private ArrayList<Polyline> polylines;
    /**
     * True while the first-run tutorial overlay is visible. It decides whether the tutorial button
     * gets its listener and makes back presses close the overlay first.
     */
    private boolean isShowingTutorial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Tears down what outlives the view: pending handler callbacks (poll and timer), the marker
     * animator, the updater-service action and the map fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getMainHandler() != null) {
            getMainHandler().removeCallbacksAndMessages(null);
        }
        // The animator's frames run on a handler of their own.
        if (gma != null) {
            gma.stop();
        }
        // Drops the location-update action registered by initTestLocUpdates, so the service no
        // longer triggers refreshMyIcon for this view.
        MeetingUpdaterService.setUpdateAction(null);
        isRefreshingIcons = false;
        // The map fragment lives in the same fragment manager as this fragment, so it does not go
        // away with this view and is removed here. A later initMap then finds none and creates a
        // fresh one.
        MapFragment mapFragment = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (getActivity() != null && mapFragment != null) {
            // commit throws IllegalStateException once the activity has saved its state. The
            // message is logged and the map fragment is left in place.
            try {
                ft.remove(mapFragment);
                ft.commit();
            } catch (IllegalStateException e) {
                if (e != null && e.getMessage() != null) {
                    RLog.d("log", e.getMessage());
                }
            }
        }
    }

    /**
     * On first run only, shows the tutorial overlay (a tap dismisses it) and records it in
     * preferences at once, so it is not shown again even if back closes it. The tutorial flag must
     * be set before setupButtons, which reads it.
     */
    @Override
    public void onLoaded() {
        if (!wasTutorialShowed()) {
            isShowingTutorial = true;
            setShowedTutorial(true);
            getView().findViewById(R.id.map_tutorial_layout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.map_tutorial_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowingTutorial = false;
                    v.setVisibility(View.GONE);
                }
            });
            loadBubble();
        }
        SlidingMenuPartial slidingMenuPartial = new SlidingMenuPartial();
        slidingMenuPartial.init(getView().getContext(), (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout), true);
        initMap();
        initChat();
        setupButtons();
        setupMeetMsg();
        initChatLine();
        // Resets the marker overlay. Through refreshMyIcon it also draws the user's marker if the
        // map is ready.
        hideMapOptions();
    }

    /**
     * Writes the tutorial flag with commit, which stores it synchronously before returning.
     */
    private void setShowedTutorial(boolean b) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(MAP_TUTORIAL_SHOWED, b);
        edit.commit();
    }

    /**
     * Defaults to false, so a fresh install shows the tutorial.
     */
    private boolean wasTutorialShowed() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        return pref.getBoolean(MAP_TUTORIAL_SHOWED, false);
    }

    /**
     * Puts the screen in its empty state: greeting and create-meet buttons visible; meeting
     * header, hidden-meets button, list and chat hidden. With no active meet, the three refresh
     * calls then remove meeting markers.
     */
    private void switchToNoMeets() {
        currentMapMode = NO_MEETS;
        ((ImageView) getView().findViewById(R.id.my_location_btn)).setImageResource(R.drawable.btn_target_man);
        // In this mode the show-all branch of the my-location button never runs, so each tap also
        // resets this to false and keeps focusing on the user.
        isShowAllMarkers = false;
        getView().findViewById(R.id.main_navigtionn_buttons_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.start_meet_msg).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.chat_action_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.map_meet_header).setVisibility(View.GONE);
        getView().findViewById(R.id.map_hide_meets_btn).setVisibility(View.GONE);
        getView().findViewById(R.id.map_meet_list_layout).setVisibility(View.GONE);
        refreshMyIcon();
        refreshMeetingMarkers();
        refreshMeetMarker();
    }

    /**
     * showOrHideMeetsOnMap runs first so that, when meetings are hidden, markers and routes are
     * cleared before the header and redraw steps.
     */
    private void switchToMeetings() {
        currentMapMode = MEETINGS;
        getView().findViewById(R.id.map_meet_header).setVisibility(View.VISIBLE);
        showOrHideMeetsOnMap();
        loadHeader();
        refreshMyIcon();
        refreshMeetingMarkers();
        refreshMeetMarker();
    }

    /**
     * Draws the meeting-place marker for the first active meeting while meetings are shown. Each
     * call with a non-empty list replaces any old marker with a new MeetMarker; otherwise the
     * marker is removed. getMap returns null until the map is ready, and nothing is drawn then.
     */
    private void refreshMeetMarker() {
        if (getFragmentManager().findFragmentById(R.id.map) != null) {
            GoogleMap googleMap = ((MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            if (googleMap != null) {
                if (MeetingManager.INSTANCE.isShowingMeetings() && isActiveMeets()) {
                    ArrayList<Meeting> activeMeeting = MeetingManager.INSTANCE.getCurrentActiveMeets();
                    if (activeMeeting != null && !activeMeeting.isEmpty()) {
                        removeCurrentMeetMarker();
                        meetMarker = new MeetMarker();
                        meetMarker.setMeeting(activeMeeting.get(0));
                    } else {
                        if (meetMarker.getMeeting() != null) {
                            if (!meetMarker.getMeeting().getId().equals(activeMeeting.get(0).getId())) {
                                meetMarker.setMeeting(activeMeeting.get(0));
                            }
                        }
                    }
                    meetMarker.loadMarker(googleMap);
                } else {
                    removeCurrentMeetMarker();
                }
            }
        }
    }

    /**
     * Nulls the field after removing, so the marker-click handler and the show-all bounds skip it.
     */
    private void removeCurrentMeetMarker() {
        if (meetMarker != null) {
            meetMarker.removeMarker();
            meetMarker = null;
        }
    }

    /**
     * Reconciles attendee markers with the first meeting's other attendees. For example, with
     * markers for users 5 and 7 and visible attendees 7 and 9: 7 is reused and reloaded, 9 is
     * created, and 5 is left over and removed, so the map becomes {7, 9}.
     */
    final void refreshMeetingMarkers() {
        HashMap<Long, FriendMarker> tempMarkersMap = new HashMap<>();
        if (getFragmentManager() != null) {
            // When getMap returns null, markers are still built and tracked but not drawn, and the
            // next call loads them.
            GoogleMap googleMap = ((MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map))
                    .getMap();

            if (friendsMarkers == null) {
                friendsMarkers = new HashMap<>();
            }
            // Attendee markers are kept only when there are active meets and meetings are shown,
            // and the first meet is a quick expose, or has no attendee for the user, or has the
            // user's attendee showing on the map.
            if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                    && MeetingManager.INSTANCE.getCurrentActiveMeets().size() != 0
                    && MeetingManager.INSTANCE.isShowingMeetings()
                    && (MeetingManager.INSTANCE.getCurrentActiveMeets() == null
                    || MeetingManager.INSTANCE.getCurrentActiveMeets().isEmpty()
                    || MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose()
                    || MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee() == null
                    || MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getShowOnMapStatus())) {
                // Starts as every existing marker. Each reused marker is taken out, so what
                // remains after the loop is stale.
                ArrayList<FriendMarker> currentMarkers = new ArrayList<>(friendsMarkers.values());

                for (MeetingAttendee attendee : MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getOtherAttendees()) {
                    // An attendee with show-on-map off gets no marker, and any marker they had
                    // stays in currentMarkers and is removed as stale.
                    if (attendee.getShowOnMapStatus()) {
                        if (attendee.getUser() != null && attendee.getUser().getId() != null
                                && friendsMarkers.containsKey(attendee.getUser().getId())) {
                            FriendMarker friendMarker = (friendsMarkers.get(attendee.getUser().getId()));
                            currentMarkers.remove(friendMarker);
                            friendMarker.setMeetingAttendee(attendee);
                            if (googleMap != null) {
                                friendMarker.loadMarker(googleMap);
                            }
                            tempMarkersMap.put(attendee.getUser().getId(), friendMarker);
                        } else {
                            FriendMarker friendMarker = new FriendMarker();
                            friendMarker.setMeetingAttendee(attendee);
                            if (googleMap != null) {
                                friendMarker.loadMarker(googleMap);
                            }
                            tempMarkersMap.put(attendee.getUser().getId(), friendMarker);
                        }
                    }
                }

                for (FriendMarker marker : currentMarkers) {
                    if (marker != null) {
                        marker.removeMarker();
                    }
                }
                friendsMarkers = tempMarkersMap;
                // If an attendee route is active, it is recomputed from the user's location to
                // that attendee's current position using the user's arrival method. The callback
                // swaps out the old polyline. The loop stops at the first matching attendee, and
                // runs only for a normal (non-quick-expose) meeting with that attendee still
                // visible.
                if (friendInPolyline != null) {
                    if (friendPolyLineInMeet != null) {
                        if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                                && !MeetingManager.INSTANCE.getCurrentActiveMeets().isEmpty()
                                && !MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose()) {
                            ArrayList<MeetingAttendee> attendees = (ArrayList<MeetingAttendee>) MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getOtherAttendees();
                            for (MeetingAttendee attendee : attendees) {
                                if (attendee.getUser() != null) {
                                    if (attendee.getUser().getId().equals(friendInPolyline.getId())) {
                                        if (attendee.getShowOnMapStatus()) {
                                            new PathUtil().addPath(googleMap, LocManager.getInstance().getLatLng(), new LatLng(
                                                            attendee.getAttendeeLat(),
                                                            attendee.getAttendeeLng()
                                                    ), MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getArrivalMethod(), getPolylineToFreindColor(),
                                                    getAddFriendPolylineAction(false));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // When attendees are not to be shown, only their markers and the attendee route
                // go. The meeting marker and meeting routes are left to other callers.
                clearAllMarkers(true);
                clearFriendPolyline(true);
            }
        }
    }

    /**
     * With onlyFriendsMarkers true only attendee markers go; with false the meeting marker and
     * every route in polylines are removed too. The attendee route is separate and must be cleared
     * with clearFriendPolyline.
     */
    private void clearAllMarkers(boolean onlyFriendsMarkers) {
        if (friendsMarkers == null) {
            friendsMarkers = new HashMap<>();
        }
        for (FriendMarker marker : friendsMarkers.values()) {
            if (marker != null) {
                marker.removeMarker();
            }
        }
        friendsMarkers.clear();
        if (!onlyFriendsMarkers) {
            removeCurrentMeetMarker();
            clearPolylines();
        }
    }

    /**
     * Removes each route from the map and then empties the list, keeping the list object for later
     * additions.
     */
    private void clearPolylines() {
        if (polylines != null && polylines.size() != 0) {
            for (Polyline polyline : polylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
            polylines.clear();
        }
    }

    /**
     * Removes the meeting-place marker and every route before redrawing attendee markers, then
     * shows the header for the quick-expose meeting.
     */
    private void switchToQuickExpose() {
        currentMapMode = QUICK_EXPOSE;
        removeCurrentMeetMarker();
        clearPolylines();
        clearFriendPolyline(true);
        refreshMeetingMarkers();
        showOrHideMeetsOnMap();
        getView().findViewById(R.id.map_meet_header).setVisibility(View.VISIBLE);
        loadHeader();
    }

    /**
     * Registers an action with MeetingUpdaterService that posts refreshMyIcon onto a handler made
     * here, on the thread running onResume. Posting keeps the redraw on that thread whatever
     * thread the service calls from. onPause and onDestroyView unregister it.
     */
    private void initTestLocUpdates() {
        final Handler handler = new Handler();
        MeetingUpdaterService.setUpdateAction(new Action() {
            @Override
            public void execute() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMyIcon();
                    }
                });
            }
        });
    }


    /**
     * Panel touch is disabled, so the chat opens and closes only through the two buttons, via
     * SlidingMenuPartial. The expanded callback creates the chat fragment and the collapsed one
     * removes it.
     */
    private void initChat() {
        ((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout)).setTouchEnabled(false);
        ((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout)).setShadowHeight(0);
        ((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout)).setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                RLog.d("test", "1");
            }

            @Override
            public void onPanelCollapsed(View panel) {
                RLog.d("test", "2");
                // After collapsing, the open button reappears, the chat fragment is removed and
                // the flag clears, so the next incoming message goes to the unread counter.
                getView().findViewById(R.id.chat_action_btn).setVisibility(View.VISIBLE);
                ((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout)).setTouchEnabled(false);
                preformOnPanelClose();

                isChatOpened = false;
            }

            @Override
            public void onPanelExpanded(View panel) {
                RLog.d("test", "3");
                // Runs the open steps before hiding the open button and setting the flag. Until
                // the flag is set, incoming messages still go to the counter.
                preformOnPanelOpen();
                getView().findViewById(R.id.chat_action_btn).setVisibility(View.GONE);
                ((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout)).setTouchEnabled(false);
                isChatOpened = true;
            }

            @Override
            public void onPanelAnchored(View panel) {
                RLog.d("test", "4");
            }

            @Override
            public void onPanelHidden(View panel) {
                RLog.d("test", "5");
            }
        });

        getView().findViewById(R.id.chat_action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the panel is already open, so an open request is not sent
                // twice.
                if (!isChatOpened) {
                    SlidingMenuPartial preformOpenClose = new SlidingMenuPartial();
                    preformOpenClose.preformOpenClose((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout), true);
                }
            }
        });
        getView().findViewById(R.id.chat_action_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChatOpened) {
                    SlidingMenuPartial preformOpenClose = new SlidingMenuPartial();
                    preformOpenClose.preformOpenClose((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout), false);
                }
            }
        });
    }

    /**
     * Hides the keyboard, shows the unread counter again, removes the chat fragment if it is
     * attached, and resets the counter to 0 because the conversation was just on screen.
     */
    private void preformOnPanelClose() {
        hideKayboard();
        if (getView().findViewById(R.id.chat_action_view) != null) {
            ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).findViewById(R.id.msg_counter_layout).setVisibility(View.VISIBLE);
        }
        if (getFragmentManager().findFragmentByTag(CHAT_FRAGMENT) != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(CHAT_FRAGMENT);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).reloadUnreadMsgCounter(0);
    }

    /**
     * Adds a chat fragment for the current conversation only if none is attached under the tag. It
     * then starts the dialog lookup, rebinds panel callbacks and shows the keyboard on the input
     * field. The dialog passed to the panel is the value held right now; the lookup's callbacks
     * update the field later, and onChatLogin rebinds again.
     */
    private void preformOnPanelOpen() {
        if (getView().findViewById(R.id.chat_action_view) != null) {
            ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).findViewById(R.id.msg_counter_layout).setVisibility(View.GONE);
        }
        if (getFragmentManager().findFragmentByTag(CHAT_FRAGMENT) == null) {
            chatFragment =
                    new ChatFragment();
            chatFragment.setChatConversation(currentChatConversations);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_layout,
                    chatFragment,
                    CHAT_FRAGMENT)
                    .commit();
        }
        getXxmpInfo();
        initChatPanelCallBacks();
        showKayboard(getView().findViewById(R.id.chat_input_text));
    }

    /**
     * Same routing as initChatLine without the quick-expose analytics. It also hands the panel the
     * current dialog, which is why it is rerun on panel open and chat login.
     */
    private void initChatPanelCallBacks() {
        ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).setChatActionListener(new ChatActionPanelView.ChatActionHandlable() {
            @Override
            public void onSoundSent(String path) {
                handleChatRecord(path);
            }

            @Override
            public void onTextSent(String message) {
                handleChatText(message);
            }

            @Override
            public void onPhotoRequested(String imagePath) {
                handleChatImage(imagePath);
            }
        });
        ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).setFragment(MapViewFragment.this);
        ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view)).setDialog(currentDialog);
    }


    /**
     * Pushes the current conversation into the chat fragment. It expects chatFragment to have been
     * created by an earlier panel open.
     */
    private void reloadMessages() {
        if (currentChatConversations != null) {
            chatFragment.setChatConversation(currentChatConversations);
        }
    }

    /**
     * Clears the shared user-dialog list, then, for a group preview, asks QuickBloxManager for a
     * dialog per member. Each non-null dialog is added to the list, and currentDialog ends up as
     * whichever callback ran last, possibly null. A single-user preview only fills the list and
     * leaves currentDialog unchanged. Finally the current group id is set, or cleared for a
     * one-to-one chat.
     */
    private void getXxmpInfo() {
        if (currentChatPreview != null) {
            HashMap<User, QBDialog> userWithDialog = new HashMap<>();
            QuickBloxManager.ChatHolder.getUserDialogMaps().clear();
            if (currentChatPreview.getGroup() != null && currentChatPreview.getGroup().getMembers() != null) {

                for (final User u : currentChatPreview.getGroup().getMembers()) {
                    QuickBloxManager.getInstance().initDialog(u.getXmppId(), new TAction<QBDialog>() {
                        @Override
                        public void execute(QBDialog param) {
                            if (param != null) {
                                QuickBloxManager.ChatHolder.getUserDialogMaps().add(
                                        new UserDialogMap(u, param)
                                );
                            }
                            currentDialog = param;
                        }
                    });
                }
            } else if (currentChatPreview.getUser() != null) {
                final User u = currentChatPreview.getUser();
                QuickBloxManager.getInstance().initDialog(currentChatPreview.getUser().getXmppId(), new TAction<QBDialog>() {
                    @Override
                    public void execute(QBDialog param) {

                        if (param != null) {
                            QuickBloxManager.ChatHolder.getUserDialogMaps().add(
                                    new UserDialogMap(u, param)
                            );
                        }
                    }
                });
            }

            if (currentChatPreview.getGroup() != null) {
                QuickBloxManager.ChatHolder.setCurrentGroupId(currentChatPreview.getGroup().getId());
            } else {
                QuickBloxManager.ChatHolder.setCurrentGroupId(null);
            }
        }
    }


    /**
     * Builds the greeting as HTML: a bold "hey" string plus the user's name and "!", then a line
     * break and the greeting text. It falls back to the literal "user" when no server name is
     * available.
     */
    private void setupMeetMsg() {
        TextView view = (TextView) getView().findViewById(R.id.start_meet_msg);
        String userName = "user";
        if (UserManager.getInstance() != null) {
            if (UserManager.getInstance().getCurrentUser() != null) {
                if (UserManager.getInstance().getCurrentUser().getServerName() != null) {
                    userName = UserManager.getInstance().getCurrentUser().getServerName();
                }
            }
        }
        view.setText(
                Html.fromHtml(
                        "<B>"
                                + TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey)
                                + userName
                                + "!<br></B>"
                                + TorsaraApplication.getContext().getResources().getString(R.string.fragment_map_greetings)
                )
        );
    }

    /**
     * Adds a map fragment if none is attached, then configures it once ready. The camera goes to
     * LocManager's last fix if both latitude and longitude are non-zero, else to the passive
     * provider's last known location, else it stays put. For example, a stored latitude of 0 skips
     * to the passive location.
     */
    private void initMap() {
        MapFragment mMapFragment = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map));
        if (mMapFragment == null) {
            FragmentManager fmanager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fmanager.beginTransaction();

            mMapFragment = MapFragment.newInstance();
            fragmentTransaction.replace(R.id.map, mMapFragment).commit();

        }
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.getUiSettings().setTiltGesturesEnabled(false);
                    // The first marker draw is deferred by one second after the map is ready.
                    // refreshMyIcon reads the map from the fragment again rather than using this
                    // callback's instance.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshMyIcon();
                        }
                    }, 1000);

                    Location loc = ((LocationManager) TorsaraApplication.getContext().getSystemService(Context.LOCATION_SERVICE))
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (LocManager.getInstance().getLastLat() != 0 && LocManager.getInstance().getLastLon() != 0) {
                        CameraUpdate centerCam = CameraUpdateFactory.newLatLngZoom(LocManager.getInstance().getLatLng(),
                                DEFAULT_MAP_ZOOM);
                        googleMap.moveCamera(centerCam);
                    } else if (loc != null) {
                        CameraUpdate centerCam = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(),
                                loc.getLongitude()), DEFAULT_MAP_ZOOM);
                        googleMap.moveCamera(centerCam);
                    }
                    // Any touch on the overlay view stops following the user. Returning false lets
                    // the event continue to the map beneath.
                    getView().findViewById(R.id.touch_catcher)
                            .setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    focusOnMe = false;
                                    return false;
                                }
                            });
                }
            });
        }
        // Each tap toggles isShowAllMarkers and acts on the new value. Outside the no-meets mode,
        // with meetings and visibility on, it fits every marker in view; otherwise it recenters on
        // the user and sets focusOnMe.
        getView().findViewById(R.id.my_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(
                        getActivity(),
                        "Meet map",
                        "Meeting/map",
                        "Meet_map_Show_me"
                );
                isShowAllMarkers = !isShowAllMarkers;
                if (currentMapMode != NO_MEETS && isShowAllMarkers
                        && MeetingManager.INSTANCE.isVisibleOnMap()) {
                    focusOnMe = false;
                    // Bounds cover the user's marker, the meeting marker and every attendee marker
                    // that is currently on the map.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    ArrayList<TorsaraMarker> allMarkers = new ArrayList<>();
                    if (myMarker != null) {
                        allMarkers.add(myMarker);
                    }
                    if (meetMarker != null) {
                        allMarkers.add(meetMarker);
                    }
                    if (friendsMarkers != null && !friendsMarkers.isEmpty()) {
                        allMarkers.addAll(friendsMarkers.values());
                    }
                    for (TorsaraMarker marker : allMarkers) {
                        if (marker != null && marker.getMarker() != null) {
                            builder.include(marker.getMarker().getPosition());
                        }
                    }
                    LatLngBounds bounds = builder.build();
                    GoogleMap googleM = ((MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map))
                            .getMap();
                    // Scroll gestures are off only while the marker overlay is open
                    // (showMarkerOptions disables them), so the camera is not moved under the
                    // overlay.
                    if (googleM.getUiSettings().isScrollGesturesEnabled()) {
                        // A 120dp margin keeps edge markers clear of the map borders.
                        int padding = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 120); // offset from edges of the map in pixels
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        googleM.animateCamera(cu);
                        if (myMarker == null) {
                            initMyMarker(googleM);
                        } else {
                            myMarker.loadMarker(googleM);
                        }
                        ((ImageView) v).setImageResource(R.drawable.btn_target_man);
                    }
                } else {
                    // In a meetings mode the icon switches to the people target, showing that the
                    // next tap fits all markers. Otherwise the flag is forced back to false so
                    // every tap keeps focusing on the user.
                    if (currentMapMode != NO_MEETS && MeetingManager.INSTANCE.isShowingMeetings()) {
                        ((ImageView) v).setImageResource(R.drawable.btn_target_people);
                    } else {
                        isShowAllMarkers = false;
                        ((ImageView) v).setImageResource(R.drawable.btn_target_man);
                    }
                    focusOnMe = true;

                    GoogleMap googleM = ((MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map))
                            .getMap();
                    if (googleM.getUiSettings().isScrollGesturesEnabled()) {
                        // Keeps a closer user zoom but never zooms out past the default: at 15 it
                        // animates to 17, at 18 it stays at 18.
                        float zoom = DEFAULT_MAP_ZOOM;
                        if (googleM.getCameraPosition().zoom >= DEFAULT_MAP_ZOOM) {
                            zoom = googleM.getCameraPosition().zoom;
                        }
                        googleM.animateCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getInstance().getLatLng(),
                                zoom));
                        if (myMarker == null) {
                            initMyMarker(googleM);
                        } else {
                            myMarker.loadMarker(googleM);
                        }
                    }
                }

            }
        });

        // Tapping the overlay background hides it. prepereOptionWindow later replaces this with a
        // listener that also resets the overlay image and gestures.
        getView().findViewById(R.id.map_options_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        // Tapping outside the list closes it and redraws the current meeting and the user's
        // marker.
        getView().findViewById(R.id.map_meet_list_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllCurrentMeets(false);
                refreshMeetings();
                refreshMyIcon();
            }
        });

    }


    /**
     * Test setup that draws two fixed markers and an animated marker driven by GoogleMapAnimator.
     * Each map tap adds an animated path from a fixed point to the tapped spot and opens both info
     * windows.
     */
    private void testMap() {
        MapFragment mMapFragment = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map));
        if (mMapFragment == null) {
            FragmentManager fmanager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fmanager.beginTransaction();

            mMapFragment = MapFragment.newInstance();
            fragmentTransaction.replace(R.id.map, mMapFragment).commit();

        }
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(30, 34));
                    MarkerOptions options2 = new MarkerOptions();
                    options2.position(new LatLng(30, 40));
                    final Marker m = googleMap.addMarker(options);
                    final Marker m2 = googleMap.addMarker(options2);
                    AnimatableMarker am1 = new AnimatableMarker(30, 30, new int[]{
                            R.drawable.s1,
                            R.drawable.s2,
                            R.drawable.s3,
                            R.drawable.s4,
                            R.drawable.s5,
                            R.drawable.s6,
                            R.drawable.s7,
                            R.drawable.s8,
                            R.drawable.s9,
                            R.drawable.s10,
                            R.drawable.s11,
                            R.drawable.s12,
                            R.drawable.s13
                    });
                    gma = new GoogleMapAnimator(googleMap);
                    gma.addAnimatableMarker(am1);
                    gma.init();
                    gma.animate();
                    m.setTitle("BLA");
                    m2.setTitle("BLU");
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            gma.addPath(32.060917, 34.772616, latLng.latitude, latLng.longitude);
                            m.showInfoWindow();
                            m2.showInfoWindow();
                            int r = (int) (Math.random() * 500);
                        }
                    });
                }
            });
        }
    }

    /**
     * The tutorial buttons only log analytics events; the overlay itself is dismissed by its own
     * click listener. The normal-meeting button opens CreateMeetActivity.
     */
    private void setupButtons() {
        if (isShowingTutorial) {
            getView().findViewById(R.id.btn_normal_meeting__tut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(
                            getActivity(),
                            "Map tutorial",
                            "Tutorial",
                            "Map_tutorial_Meet"
                    );
                }
            });
        }
        getView().findViewById(R.id.btn_normal_meeting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(
                        getActivity(),
                        CreateMeetActivity.class));

            }
        });
        getView().findViewById(R.id.btn_quick_expose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalyticsManager.send(LocalyticsManager.SHARE_LOCATION_FUNNEL_2);
                GoogleAnalyticsManager.send(
                        getActivity(),
                        "My location map",
                        "Map",
                        "My location map"
                );
                // Opens WhoActivity 20ms later with the quick-expose extra, after the analytics
                // calls have been made.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(getActivity(), WhoActivity.class);
                        myIntent.putExtra("is_from_quick_expose", WhoActivity.QUICK_EXPOSE);
                        startActivity(myIntent);

                    }
                }, 20);
            }
        });
        getView().findViewById(R.id.btn_quick_expose_tut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(
                        getActivity(),
                        "Map tutorial",
                        "Tutorial",
                        "Map_tutorial_Expose"
                );

            }
        });
    }

    /**
     * Picks the map mode from the active-meet list. It returns early until the map fragment is
     * attached. If the first active meet is a quick expose it switches to that mode, otherwise to
     * meetings. With no meets, an open list is closed first; that close calls back here, and the
     * recursion ends because the list is then hidden.
     */
    public void refreshMeetings() {
        if (getFragmentManager() == null || ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map)) == null) {
            return;
        }
        if (isActiveMeets()) {
            if (MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose()) {
                switchToQuickExpose();
            } else {
                switchToMeetings();
            }
        } else {
            if (getView().findViewById(R.id.map_meet_list_layout).getVisibility() == View.VISIBLE) {
                showAllCurrentMeets(false);
            }
            switchToNoMeets();
        }
    }

    /**
     * True only for a non-null, non-empty active-meet list.
     */
    private boolean isActiveMeets() {
        return MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                && MeetingManager.INSTANCE.getCurrentActiveMeets().size() > 0;
    }

    /**
     * Callback that PathUtil runs with the drawn route and a duration in seconds. The route is
     * kept in polylines so clearPolylines can remove it. The user's attendee ETA becomes now plus
     * that duration (300 gives five minutes ahead), and optionally the user's marker is reloaded.
     * It does nothing if no meeting is active when the route arrives.
     */
    private TAction2Params getAddPolylineAction(final boolean isWithIconRefresh) {
        return new TAction2Params<Polyline, Long>() {
            @Override
            public void execute(Polyline param, Long additionalParam) {
                if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                        && !MeetingManager.INSTANCE.getCurrentActiveMeets().isEmpty()) {
                    if (polylines == null) {
                        polylines = new ArrayList<>();
                    }
                    polylines.add(param);
                    MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().setEtaInterval(
                            new Date(new Date().getTime() + additionalParam * 1000));
                    if (isWithIconRefresh) {
                        if (myMarker != null) {
                            GoogleMap googleM = ((MapFragment) getFragmentManager()
                                    .findFragmentById(R.id.map))
                                    .getMap();
                            if (googleM != null) {
                                myMarker.loadMarker(googleM);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Same as getAddPolylineAction, but for the single attendee route. The previous line is
     * removed from the map and the field is pointed at the new one.
     */
    private TAction2Params getAddFriendPolylineAction(final boolean isWithIconRefresh) {
        return new TAction2Params<Polyline, Long>() {
            @Override
            public void execute(Polyline param, Long additionalParam) {
                if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                        && !MeetingManager.INSTANCE.getCurrentActiveMeets().isEmpty()) {

                    clearFriendPolyline(false);
                    friendPolyLineInMeet = param;
                    MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().setEtaInterval(
                            new Date(new Date().getTime() + additionalParam * 1000));
                    if (isWithIconRefresh) {
                        if (myMarker != null) {
                            GoogleMap googleM = ((MapFragment) getFragmentManager()
                                    .findFragmentById(R.id.map))
                                    .getMap();
                            if (googleM != null) {
                                myMarker.loadMarker(googleM);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * With no active meets it falls back to the empty mode. Otherwise it rebuilds the chat preview
     * for the first meet, then shows either the mini header (meetings shown) or a button naming
     * how many meetings are running (meetings hidden). It is synchronized on the fragment because
     * the one-minute timer and the mode switches both call it.
     */
    private synchronized void loadHeader() {
        if (MeetingManager.INSTANCE.getCurrentActiveMeets().isEmpty()) {
            switchToNoMeets();
        } else {
            final ArrayList<Meeting> tempArray = MeetingManager.INSTANCE.getCurrentActiveMeets();
            if (!tempArray.isEmpty()) {
                // ChatPreview is built on a background thread. onPostExecute runs on the main
                // thread and starts the conversation lookup, which is a second background task.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        currentChatPreview = new ChatPreview(tempArray.get(0));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        loadCurrentChatConversation();
                    }
                }.execute(null, null, null);
                if (MeetingManager.INSTANCE.isShowingMeetings()) {//show meetings on screen
                    MiniMeetView meetView = (MiniMeetView) getView().findViewById(R.id.map_meet_header);
                    meetView.setMeeting(tempArray.get(0));
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the header toggles the meetings list open or closed.
                            showAllCurrentMeets(getView().findViewById(R.id.map_meet_list_layout).getVisibility() != View.VISIBLE);
                        }
                    };
                    meetView.getImageButton().setOnClickListener(onClickListener);
                    meetView.setOnClickListener(onClickListener);
                    meetView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.map_hide_meets_btn).setVisibility(View.GONE);
                } else {// dont show meetings on screen
                    FontableButton burrton = (FontableButton) getView().findViewById(R.id.map_hide_meets_btn);
                    // One meeting shows the string alone; three show "3" directly followed by the
                    // same string.
                    if (tempArray.size() == 1) {
                        burrton.setText(
                                TorsaraApplication.getContext().getString(R.string.generic_text_meetings_occurring_now)
                        );
                    } else {
                        burrton.setText(tempArray.size()
                                + TorsaraApplication.
                                getContext().getResources().getString(R.string.generic_text_meetings_occurring_now)
                        );
                    }
                    burrton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAllCurrentMeets(true);
                        }
                    });
                    getView().findViewById(R.id.map_meet_header).setVisibility(View.GONE);
                    burrton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Queries the cache only when the preview's group or user id differs from the held
     * conversation's. The minute-by-minute header refresh therefore reuses the conversation until
     * the displayed meeting changes.
     */
    private synchronized void loadCurrentChatConversation() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (currentChatPreview != null) {
                    if (currentChatPreview.getGroup() != null) {
                        if (currentChatConversations == null
                                || currentChatConversations.getGroup() == null
                                || !currentChatConversations.getGroup().getId().equals(currentChatPreview.getGroup().getId())) {
                            currentChatConversations = ChatConversationCache.getInstance().
                                    getByOpponentId(currentChatPreview.getGroup().generateChatId());
                        }
                    } else if (currentChatPreview.getUser() != null) {
                        if (currentChatConversations == null
                                || currentChatConversations.getUser() == null
                                || !currentChatConversations.getUser().getId().equals(currentChatPreview.getUser().getId())) {
                            currentChatConversations = ChatConversationCache.getInstance().
                                    getByOpponentId(currentChatPreview.getUser().generateChatId());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute(null, null, null);


    }


    /**
     * Opening the list shows it with a fresh adapter wired to the switch, delete and close
     * actions, and hides the header and the hidden-meets button. Closing hides it and re-evaluates
     * the mode. Either way the meeting chrome is updated for the current show-on-map setting.
     */
    private void showAllCurrentMeets(boolean isShow) {
        ListView list = (ListView) getView().findViewById(R.id.map_meet_list);
        if (isShow) {
            getView().findViewById(R.id.map_meet_list_layout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.map_meet_header).setVisibility(View.GONE);
            getView().findViewById(R.id.map_hide_meets_btn).setVisibility(View.GONE);
            list.setAdapter(new MiniMeetsAdapter(getView().getContext(), getSwitchMeetAction(), getDeleteAction(), new Action() {
                @Override
                public void execute() {
                    getView().findViewById(R.id.map_meet_list_layout).setVisibility(View.GONE);
                    clearPolylines();
                    refreshMeetings();
                }
            }));
            // Both extra views are removed before one is re-added, so repeated opens with the
            // reused buttons never stack duplicates. Shown meetings get a "don't show" footer;
            // hidden meetings get a header with the count.
            list.removeFooterView(getFooterMeetingsList());
            list.removeHeaderView(getHeaderMeetingsList());
            if (MeetingManager.INSTANCE.isShowingMeetings()) {
                list.addFooterView(getFooterMeetingsList());
            } else {
                list.addHeaderView(getHeaderMeetingsList());
            }
        } else {
            getView().findViewById(R.id.map_meet_list_layout).setVisibility(View.GONE);
            refreshMeetings();
        }

        showOrHideMeetsOnMap();
    }

    /**
     * When meetings are hidden, every marker and route except the user's is cleared and the
     * create-meet buttons come back. When shown, those buttons give way to the chat bar.
     */
    private void showOrHideMeetsOnMap() {
        if (MeetingManager.INSTANCE.isShowingMeetings()) {
            getView().findViewById(R.id.main_navigtionn_buttons_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.start_meet_msg).setVisibility(View.GONE);
            getView().findViewById(R.id.chat_action_layout).setVisibility(View.VISIBLE);
        } else {
            clearAllMarkers(false);
            clearFriendPolyline(true);
            refreshMyIcon();
            getView().findViewById(R.id.main_navigtionn_buttons_layout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.start_meet_msg).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.chat_action_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the view is gone. Tapping it turns meeting display off, if on, and closes
     * the list. Its label is refreshed on every call: one meeting uses the single-meeting string,
     * four give "4" followed by the occurring-now string.
     */
    private View getHeaderMeetingsList() {
        if (getView() == null || getView().getContext() == null) {
            return null;
        }
        if (listHeaderBtn == null) {
            listHeaderBtn = new FontableButton(getView().getContext());
            listHeaderBtn.setTextColor(getResources().getColor(R.color.white));
            listHeaderBtn.setTextSize(20);
            listHeaderBtn.setBackgroundColor(getResources().getColor(R.color.red));
            listHeaderBtn.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DpUtils.getPixelsFromDP(getView().getContext(), 50))
            );
            listHeaderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MeetingManager.INSTANCE.isShowingMeetings()) {
                        MeetingManager.INSTANCE.setShowingMeetings(false);
                    }
                    showAllCurrentMeets(false);
                }
            });
        }
        if (MeetingManager.INSTANCE.getCurrentActiveMeets().size() == 1) {
            listHeaderBtn.setText(
                    TorsaraApplication.getContext().getResources().getString
                            (R.string.generic_text_one_active_meetings));
        } else {
            listHeaderBtn.setText(
                    MeetingManager.INSTANCE.getCurrentActiveMeets().size()
                            + TorsaraApplication.
                            getContext().
                            getResources().
                            getString(R.string.generic_text_meetings_occurring_now));
        }
        return listHeaderBtn;
    }

    /**
     * Returns null when the view is gone. A tap while meetings are shown turns display off and
     * closes the list; otherwise it reopens the list.
     */
    private View getFooterMeetingsList() {
        if (getView() == null || getView().getContext() == null) {
            return null;
        }
        if (listFooterBtn == null) {
            listFooterBtn = new FontableButton(getView().getContext());
            listFooterBtn.setTextColor(getResources().getColor(R.color.white));
            listFooterBtn.setTextSize(20);
            listFooterBtn.setBackgroundColor(getResources().getColor(R.color.red));
            listFooterBtn.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DpUtils.getPixelsFromDP(getView().getContext(), 50))
            );
            listFooterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(
                            getActivity(),
                            "Map meet top",
                            "Map",
                            "Map_meet_top_Don\u2019t_show"
                    );
                    if (MeetingManager.INSTANCE.isShowingMeetings()) {
                        MeetingManager.INSTANCE.setShowingMeetings(false);
                        showAllCurrentMeets(false);
                    } else {
                        showAllCurrentMeets(true);
                    }
                }
            });
        }
        listFooterBtn.setText(
                TorsaraApplication.getContext().getResources().getString
                        (R.string.generic_text_dont_show_meetings_on_map)
        );
        return listFooterBtn;
    }

    /**
     * Chosen from the list: stores the meeting as the map meeting and turns display on, then
     * closes the list (which already refreshes), drops the attendee route, and refreshes again
     * before redrawing the user's marker.
     */
    private TAction<Meeting> getSwitchMeetAction() {
        return new TAction<Meeting>() {
            @Override
            public void execute(Meeting param) {
                MeetingManager.INSTANCE.setCurrentMapMeeting(param);
                MeetingManager.INSTANCE.setShowingMeetings(true);

                showAllCurrentMeets(false);
                clearFriendPolyline(true);
                refreshMeetings();
                refreshMyIcon();
            }
        };
    }

    /**
     * After a meeting is deleted, the mode is re-evaluated and the list reopened so it reflects
     * what remains.
     */
    private Action getDeleteAction() {
        return new Action() {
            @Override
            public void execute() {
                refreshMeetings();
                showAllCurrentMeets(true);
            }
        };
    }

    /**
     * Returns until the map fragment is attached, and does nothing while getMap is null. It
     * creates the user's marker once and redraws it. For a current meet that is not a quick
     * expose, it clears meeting routes and, while meetings are shown, requests a fresh route from
     * the user to the meeting place; the route arrives later through getAddPolylineAction.
     * Synchronized because the service callback, timers and UI paths all call it.
     */
    final synchronized void refreshMyIcon() {
        if (getFragmentManager() == null || (getFragmentManager()
                .findFragmentById(R.id.map)) == null) {
            return;
        }
        GoogleMap googleM = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map))
                .getMap();
        if (googleM != null) {
            if (myMarker == null) {
                initMyMarker(googleM);
            }
            if (myMarker != null && myMarker.getMarker() != null) {
                if (googleM != null) {
                    // True when MeetingManager reports a current meet and the first active meet is
                    // not a quick expose.
                    if (MeetingManager.INSTANCE.hasCurrentMeet() &&
                            (!MeetingManager.INSTANCE.hasCurrentMeet()
                                    || !MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose())) {
                        // Clearing before each request leaves at most one finished route per
                        // refresh, instead of one per call.
                        clearPolylines();
                        if (googleM != null && LocManager.getInstance().getLatLng() != null
                                && MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getLocationPlace().getLatLng() != null) {
                            if (MeetingManager.INSTANCE.isShowingMeetings()) {
                                new PathUtil()
                                        .addPath(googleM, LocManager.getInstance().getLatLng(), MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getLocationPlace().getLatLng(),
                                                MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getArrivalMethod(),
                                                getPolylineToMeetColor(),
                                                getAddPolylineAction(true));
                            }
                        }
                    }
                    myMarker.loadMarker(googleM);
                    // Follows the user only when a tap on the my-location button asked for it and
                    // no map touch has cancelled it since.
                    if (focusOnMe) {
                        float zoom = DEFAULT_MAP_ZOOM;
                        if (googleM.getCameraPosition().zoom >= DEFAULT_MAP_ZOOM) {
                            zoom = googleM.getCameraPosition().zoom;
                        }
                        googleM.animateCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getInstance().getLatLng(), zoom));
                    }
                }
            }
        }
    }

    /**
     * Routes to the meeting place use the seagull color; routes to an attendee use red.
     */
    private int getPolylineToMeetColor() {
        return TorsaraApplication.getContext().getResources().getColor(R.color.seagull);
    }

    private int getPolylineToFreindColor() {
        return TorsaraApplication.getContext().getResources().getColor(R.color.red);
    }

    /**
     * Draws the user's marker and installs the map's single marker-click listener. The listener
     * tells the tapped marker apart by comparing it with the user's, the meeting's and each
     * attendee's marker. Returning true consumes the tap, so the map skips its default centering
     * and info window.
     */
    private void initMyMarker(final GoogleMap googleM) {
        if (googleM != null) {
            myMarker = new MyMarker();
            myMarker.loadMarker(googleM);

            googleM.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (myMarker != null && myMarker.getMarker().equals(marker)) {
                        showMarkerOptions(googleM, myMarker);
                    } else if (meetMarker != null && meetMarker.getMarker().equals(marker)) {
                        showMarkerOptions(googleM, meetMarker);
                    } else {
                        ArrayList<FriendMarker> currentMarkers = new ArrayList<>(friendsMarkers.values());
                        for (FriendMarker friendMarker : currentMarkers) {
                            if (friendMarker != null && friendMarker.getMarker().equals(marker)) {
                                GoogleAnalyticsManager.send(getActivity(), "Shared map", "Shared location", "Shared_map_Member");
                                showMarkerOptions(googleM, friendMarker);
                            }
                        }
                    }
                    return true;
                }
            });

        }
    }


    /**
     * Does nothing while meetings are hidden. Scroll gestures are disabled while an overlay is
     * being built, and each early return turns them back on. The meeting marker gets the address
     * layout, an attendee marker toggles a route, and the user's marker gets a show-or-hide
     * button. Every kind except attendee then gets an icon overlay placed over the marker.
     */
    private void showMarkerOptions(final GoogleMap onlyMapFromActivity, final TorsaraMarker torsaraMarker) {
        if (!MeetingManager.INSTANCE.isShowingMeetings()) {// dont show options if not showing meetings
            return;
        }
        onlyMapFromActivity.getUiSettings().setScrollGesturesEnabled(false);
        if (torsaraMarker instanceof MeetMarker) {
            // Without a meeting place address there is nothing to show, so the tap is ignored.
            if (((MeetMarker) torsaraMarker).getMeeting() == null
                    || ((MeetMarker) torsaraMarker).getMeeting().getLocationPlace() == null
                    || ((MeetMarker) torsaraMarker).getMeeting().getLocationPlace().getAddress() == null) {
                onlyMapFromActivity.getUiSettings().setScrollGesturesEnabled(true);
                return;
            }
            if (currentMarkerOptionsMode != MEET) {
                getView().findViewById(R.id.meet_address_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.extra_option_btn).setVisibility(View.GONE);
                currentMarkerOptionsMode = MEET;
            }

            // Uses the place name when it has one, otherwise a generic address title.
            if(((MeetMarker) torsaraMarker).getMeeting().getLocationPlace().getName() != null
                    && !((MeetMarker) torsaraMarker).getMeeting().getLocationPlace().getName().isEmpty()){
                ((TextView) getView().findViewById(R.id.meet_name)).setText(
                        ((MeetMarker) torsaraMarker).getMeeting().getLocationPlace().getName());
            }else{
                ((TextView) getView().findViewById(R.id.meet_name)).setText(TorsaraApplication.getContext().getResources().getString(
                                R.string.fragment_map_address_title));

            }
                    ((TextView) getView().findViewById(R.id.meet_address)).setText(
                    ((MeetMarker) torsaraMarker).getMeeting().getLocationPlace().getAddress());
        } else if (torsaraMarker instanceof FriendMarker) {
            // In quick expose, a tap draws a route between that attendee and the user if no route
            // exists, and clears all routes otherwise, so taps alternate drawing and clearing.
            if (MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose()) {
                if (polylines == null || polylines.size() == 0) {
                    if (myMarker != null && myMarker.getMarker() != null && myMarker.getMarker().getPosition() != null) {
                        new PathUtil()
                                .addPath(onlyMapFromActivity, torsaraMarker.getMarker().getPosition(),
                                        myMarker.getMarker().getPosition(),
                                        MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getArrivalMethod(),
                                        getPolylineToFreindColor(),
                                        getAddPolylineAction(true));
                    }
                } else {
                    clearPolylines();
                }
                onlyMapFromActivity.getUiSettings().setScrollGesturesEnabled(true);
                return;
            } else {
                // In a normal meeting, a tap clears the attendee route if one exists, otherwise it
                // draws one to this attendee. The attendee is remembered so each poll can redraw
                // toward their latest position.
                if (friendPolyLineInMeet != null) {
                    clearFriendPolyline(true);
                } else {
                    friendInPolyline = (((FriendMarker) torsaraMarker).getMeetingAttendee().getUser());
                    new PathUtil()
                            .addPath(onlyMapFromActivity, torsaraMarker.getMarker().getPosition(),
                                    myMarker.getMarker().getPosition(),
                                    MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getArrivalMethod(),
                                    getPolylineToFreindColor(),
                                    getAddFriendPolylineAction(true));
                }
                onlyMapFromActivity.getUiSettings().setScrollGesturesEnabled(true);
            }
        } else if (torsaraMarker instanceof MyMarker) {
            // The visibility toggle applies only to a current meet, so without one the tap is
            // ignored.
            if (!MeetingManager.INSTANCE.hasCurrentMeet()) {
                onlyMapFromActivity.getUiSettings().setScrollGesturesEnabled(true);
                return;
            }
            if (currentMarkerOptionsMode != ME) {
                getView().findViewById(R.id.meet_address_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.extra_option_btn).setVisibility(View.VISIBLE);
                currentMarkerOptionsMode = ME;
            }
            // The label and icon show the action a tap would take: "don't show" while visible,
            // "show" while hidden.
            final TextView stateShowBtn = (TextView) getView().findViewById(R.id.extra_option_btn);
            if (MeetingManager.INSTANCE.isVisibleOnMap()) {
                stateShowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoogleAnalyticsManager.send(
                                getActivity(),
                                "Meet map",
                                "Meeting/map",
                                "Meet_map_Hide_me"
                        );
                    }
                });
                stateShowBtn.setText(TorsaraApplication.getContext().getString(R.string.dialog_marker_options_dont_show));
                Drawable img = getView().getContext().getResources().getDrawable(R.drawable.btn_invisible_map);
                stateShowBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            } else {
                stateShowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                stateShowBtn.setText(TorsaraApplication.getContext().getString(R.string.dialog_marker_options_show));
                Drawable img = getView().getContext().getResources().getDrawable(R.drawable.btn_visible_map);
                stateShowBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
            }
            // A view keeps only its last click listener, so taps run this one. It flips the user's
            // visibility on the map, redraws attendee markers and closes the overlay.
            stateShowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeetingManager.INSTANCE.setVisibleOnMap(
                            !MeetingManager.INSTANCE.isVisibleOnMap()
                    );
                    refreshMeetingMarkers();
                    hideMapOptions();
                }
            });


        }
        // Attendee taps only produce routes. Other markers get their icon drawn over the map with
        // option buttons beside it.
        if (!(torsaraMarker instanceof FriendMarker)) {
            prepereOptionWindow();
            torsaraMarker.loadIconAsync(new TAction<Bitmap>() {
                @Override
                public void execute(final Bitmap param) {
                    // Projection turns the marker's coordinates into screen pixels, where the
                    // overlay image is placed.
                    final Projection projection = onlyMapFromActivity.getProjection();
                    LatLng placeLocation = torsaraMarker.getMarker().getPosition();
                    final Point screenPosition = projection.toScreenLocation(placeLocation);
                    final ImageView imageView = (ImageView) getView().findViewById(R.id.image);
                    final FrameLayout frameLayout = ((FrameLayout) getView().findViewById(R.id.option_buttons_layout));
                    imageView.setVisibility(View.INVISIBLE);
                    frameLayout.setVisibility(View.INVISIBLE);

                    // Sizes are known only at layout, so placement runs in a pre-draw listener
                    // that is registered before the bitmap is set. The image is centered
                    // horizontally on the marker point; with anchorY 1 its bottom sits on the
                    // point, otherwise it is centered vertically.
                    imageView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {
                                    imageView.setX(screenPosition.x - imageView.getWidth() / 2);
                                    if (torsaraMarker.getAnchorY() == 1) {
                                        imageView.setY(screenPosition.y - imageView.getHeight());
                                    } else {
                                        imageView.setY(screenPosition.y - imageView.getHeight() / 2);
                                    }
                                    FrameLayout frameLayout = ((FrameLayout) getView().findViewById(R.id.option_buttons_layout));
                                    frameLayout.setX(imageView.getX() - (frameLayout.getWidth() - imageView.getWidth()) / 2);
                                    // Buttons go 8dp above the image unless that would cross the
                                    // top edge; then they go 8dp below it. For example, an image
                                    // at y=30 with 100px of buttons gives 30-100<0, so the buttons
                                    // go below.
                                    if (imageView.getY() - frameLayout.getHeight() < 0) {
                                        frameLayout.setY(
                                                imageView.getY() + imageView.getHeight()
                                                        +
                                                        DpUtils.getPixelsFromDP(TorsaraApplication.getContext(),
                                                                8));
                                    } else {
                                        frameLayout.setY(imageView.getY() - frameLayout.getHeight()
                                                -
                                                DpUtils.getPixelsFromDP(TorsaraApplication.getContext(),
                                                        8));
                                    }
                                    // Placement repeats on each frame until the image is wider
                                    // than 20dp. Then the image shows, the buttons fade in and the
                                    // listener removes itself.
                                    if (imageView.getWidth() > DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 20)) {
                                        imageView.setVisibility(View.VISIBLE);
                                        startFadeInAnim(frameLayout);
                                        frameLayout.setVisibility(View.VISIBLE);
                                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    }
                                    return true;
                                }
                            }
                    );
                    imageView.setImageBitmap(param);
                }
            });
        }
    }


    /**
     * With isWithClearObject false the line leaves the map but the field keeps the reference;
     * getAddFriendPolylineAction overwrites it right after.
     */
    private void clearFriendPolyline(boolean isWithClearObject) {
        if (friendPolyLineInMeet != null) {
            friendPolyLineInMeet.remove();
            if (isWithClearObject) {
                friendPolyLineInMeet = null;
            }
        }
    }

    /**
     * Hides the image and buttons until they are placed, brings the dark overlay above the map,
     * and makes tapping its background dismiss it through hideMapOptions.
     */
    private void prepereOptionWindow() {
        ImageView imageView = (ImageView) getView().findViewById(R.id.image);
        FrameLayout frameLayout = ((FrameLayout) getView().findViewById(R.id.option_buttons_layout));
        imageView.setVisibility(View.INVISIBLE);
        frameLayout.setVisibility(View.INVISIBLE);
        View hideLayout = getView().findViewById(R.id.map_options_layout);
        hideLayout.bringToFront();
        hideLayout.setVisibility(View.VISIBLE);
        hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMapOptions();
            }
        });
    }

    /**
     * Fades from transparent to opaque over 500ms. The fill flags hold alpha at 0 before the start
     * and at 1 after the end.
     */
    final void startFadeInAnim(View view) {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(500);
        anim.setFillBefore(true);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * Swaps the overlay image back to a small icon, then on the next pre-draw hides the overlay
     * and re-enables scrolling. That listener stays while the image is wider than 20dp and removes
     * itself once it is at or below that. Finally the user's marker is redrawn.
     */
    private void hideMapOptions() {
        if (((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map)) != null) {
            final ImageView imageView = (ImageView) getView().findViewById(R.id.image);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.btn_x_txt_field);
            }
            imageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            getView().findViewById(R.id.map_options_layout).setVisibility(View.GONE);
                            GoogleMap googleM = ((MapFragment) getFragmentManager()
                                    .findFragmentById(R.id.map))
                                    .getMap();
                            if (googleM != null) {
                                googleM.getUiSettings().setScrollGesturesEnabled(true);
                            }
                            if (imageView.getWidth() <= DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 20)) {
                                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    }
            );
            refreshMyIcon();
        }
    }

    /**
     * Back closes, in order: the tutorial, the chat panel, the marker overlay and the meetings
     * list. Each consumes the press by returning false; true lets the host handle it.
     */
    @Override
    public boolean allowBackPressed() {
        if (isShowingTutorial) {
            getView().findViewById(R.id.map_tutorial_layout).setVisibility(View.GONE);
            isShowingTutorial = false;
            return false;
        } else if (isChatOpened) {
            SlidingMenuPartial preformOpenClose = new SlidingMenuPartial();
            preformOpenClose.preformOpenClose((SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout), false);
            return false;
        } else if (getView().findViewById(R.id.map_options_layout).getVisibility() != View.GONE) {
            hideMapOptions();
            return false;
        } else if (getView().findViewById(R.id.map_meet_list_layout).getVisibility() != View.GONE) {
            showAllCurrentMeets(false);
            refreshMeetings();
            refreshMyIcon();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Meeting poll, first run after 30s. With no active meets it checks again every 30s. With one,
     * it reschedules every 10s, fetches the first meet, stores the result in MeetingManager and
     * redraws attendee markers on the main handler; failures are ignored. The reschedule comes
     * before the view check, so the loop keeps running until onDestroyView clears the handler.
     */
    public void refreshMarkers() {
        final Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ((MeetingManager.INSTANCE.getCurrentActiveMeets() == null ||
                        MeetingManager.INSTANCE.getCurrentActiveMeets().size() == 0)) {
                    getMainHandler().postDelayed(this, 30000);
                    return;
                }

                getMainHandler().postDelayed(this, 10000);
                if (getView() == null) {
                    return;
                }
                new ServiceGetMeetings(getView().getContext()).get(
                        MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getId(),
                        new TAction<Meeting>() {
                            @Override
                            public void execute(Meeting param) {
                                MeetingManager.INSTANCE.refreshCurrentMapMeet(param);
                                getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshMeetingMarkers();
                                    }
                                });
                            }
                        },
                        new TAction<String>() {
                            @Override
                            public void execute(String param) {

                            }
                        });
            }
        };
        getMainHandler().postDelayed(runnable, 30000);

    }

    /**
     * Created on first use, bound to the calling thread's looper. Every timer here goes through it
     * so onDestroyView can cancel them together.
     */
    final Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler();
        }
        return mainHandler;
    }

    /**
     * Routes panel events to the chat send handlers. Sent text also logs an analytics event while
     * the header is in expose mode.
     */
    private void initChatLine() {
        ChatActionPanelView panelView = (ChatActionPanelView) getView().findViewById(R.id.chat_action_view);

        panelView.setChatActionListener(new ChatActionPanelView.ChatActionHandlable() {
            @Override
            public void onSoundSent(String path) {
                handleChatRecord(path);
            }

            @Override
            public void onTextSent(String message) {
                handleChatText(message);
                if (isMiniMeetViewVisible()) {
                    MiniMeetView view = (MiniMeetView) getView().findViewById(R.id.map_meet_header);
                    if (view.isInExposeMode()) {
                        GoogleAnalyticsManager.send(
                                getActivity(),
                                "Shared map",
                                "Shared location",
                                "Shared_map_Message"
                        );
                    }
                }
            }

            @Override
            public void onPhotoRequested(String imagePath) {
                handleChatImage(imagePath);
            }
        });
        panelView.setFragment(MapViewFragment.this);
    }

    /**
     * Requires a chat preview, otherwise it shows a connection-error toast. The audio message is
     * saved locally, sent with its file and appended to the open chat list right away, without
     * waiting for the send to finish.
     */
    private void handleChatRecord(String path) {
        if (currentChatPreview == null) {
            Toast.makeText(getView().getContext(),
                    TorsaraApplication.getContext().getResources()
                            .getString(R.string.toast_error_chat_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }


        QBChatMessage chatMessage = new QBChatMessage();
        ChatMessage msg = ChatMessage.createMyMessage(currentDialog, chatMessage, path, currentChatPreview.getGroup());
        msg.setType(ChatMessage.AttachmentType.AUDIO).save();
        QuickBloxManager.getInstance().sendToUser(
                msg,
                chatMessage,
                currentChatConversations,
                new QuickBloxManager.MessageFileBundle(path, ChatMessage.AttachmentType.AUDIO),
                getRefreshAction(msg));
        if (chatFragment != null && chatFragment.getChatAdapter() != null) {
            chatFragment.getChatAdapter().addIntoMessages(msg);
        }
    }

    /**
     * Same flow as handleChatRecord with no attachment; unlike the audio and image paths, the
     * message is not saved here before sending.
     */
    private void handleChatText(String message) {
        if (currentChatPreview == null) {
            Toast.makeText(getView().getContext(),
                    TorsaraApplication.getContext().getResources()
                            .getString(R.string.toast_error_chat_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }


        QBChatMessage chatMessage = new QBChatMessage();
        ChatMessage msg = ChatMessage.createMyMessage(currentDialog, chatMessage, message, currentChatPreview.getGroup());
        msg.setType(ChatMessage.AttachmentType.NONE);
        QuickBloxManager.getInstance().sendToUser(
                msg,
                chatMessage,
                currentChatConversations,
                null,
                getRefreshAction(msg)
        );
        if (chatFragment != null && chatFragment.getChatAdapter() != null) {
            chatFragment.getChatAdapter().addIntoMessages(msg);
        }
    }

    /**
     * Same flow as handleChatRecord with an image attachment. onActivityResult also calls it with
     * a camera or gallery result.
     */
    public void handleChatImage(String path) {
        if (currentChatPreview == null) {
            Toast.makeText(getView().getContext(),
                    TorsaraApplication.getContext().getResources()
                            .getString(R.string.toast_error_chat_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        QBChatMessage chatMessage = new QBChatMessage();
        ChatMessage msg = ChatMessage.createMyMessage(currentDialog, chatMessage, path, currentChatPreview.getGroup());
        msg.setType(ChatMessage.AttachmentType.IMAGE).save();
        QuickBloxManager.getInstance().sendToUser(
                msg,
                chatMessage,
                currentChatConversations,
                new QuickBloxManager.MessageFileBundle(path, ChatMessage.AttachmentType.IMAGE),
                getRefreshAction(msg)
        );
        if (chatFragment != null && chatFragment.getChatAdapter() != null) {
            chatFragment.getChatAdapter().addIntoMessages(msg);
        }
    }

    /**
     * Completion action handed to sendToUser. Its body is empty, so send completion changes
     * nothing in this fragment.
     */
    private Action getRefreshAction(final ChatMessage msg) {
        return new Action() {
            @Override
            public void execute() {
            }
        };
    }

    /**
     * Only camera and gallery results are handled here. MultiSourceMediaSetter resolves them to a
     * path, which is sent as an image message if the activity is still attached when the callback
     * runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY || requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA) {// handle camera and gallery on chat only
            if (getActivity() != null) {
                MultiSourceMediaSetter.onActivityResultURL(
                        getActivity(),
                        requestCode,
                        resultCode,
                        data,
                        new TAction<String>() {
                            @Override
                            public void execute(String param) {
                                RLog.d("RESULT RESULT RESULT", "URL ----->" + param);
                                if (getActivity() != null) {
                                    handleChatImage(param);
                                }
                            }
                        });
            }
        }
    }


    /**
     * The chat spinner shows until chat login. The fragment then re-registers location redraws,
     * re-evaluates the mode, starts polling and the header timer, and refreshes the greeting. Chat
     * listeners are cleared before this fragment and a MapNavigationActivity host are added, so
     * each resume leaves one registration of each.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().findViewById(R.id.chat_panel_pb).setVisibility(View.VISIBLE);
            if (QuickBloxManager.getInstance().isLoggedIn()) {
                getView().findViewById(R.id.chat_panel_pb).setVisibility(View.GONE);
            }
        }
        initTestLocUpdates();
        refreshMeetings();
        refreshMarkers();
        refreshMyIcon();
        QuickBloxManager.getInstance().removeAllUpdates();
        QuickBloxManager.getInstance().addChatListener(this);
        if (getActivity() != null && getActivity() instanceof MapNavigationActivity) {
            QuickBloxManager.getInstance().addChatListener((MapNavigationActivity) getActivity());
        }
        startTimeRefresher();
        loadBubble();
    }


    /**
     * Only location-driven redraws stop here. The poll and header timer keep running until
     * onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();
        MeetingUpdaterService.setUpdateAction(null);
    }

    /**
     * Rebinding after login gives the panel the latest dialog. The spinner is hidden once the chat
     * service is connected.
     */
    @Override
    public void onChatLogin() {
        initChatPanelCallBacks();
        if (getView() != null) {
            getView().findViewById(R.id.chat_panel_pb).setVisibility(View.GONE);
        }
    }

    /**
     * Only messages for the displayed meeting's chat matter. They are appended when the chat is
     * open; otherwise the unread counter is refreshed.
     */
    @Override
    public void onIncomingChatMessage(ChatMessage message) {

        final Handler handler = new Handler();
        if (getView() != null && getView().getContext() != null) {
            if (isCurrentChat(message)) {
                if (isChatOpened && chatFragment != null
                        && chatFragment.getChatAdapter() != null) {
                    chatFragment.getChatAdapter().addIntoMessages(message);
                } else {
                    reloadUnreadMsgCounter(message);
                }
            }
        }
    }

    /**
     * The count comes from the held conversation, not from the message, and nothing changes while
     * no conversation is loaded.
     */
    private void reloadUnreadMsgCounter(ChatMessage message) {
        if (currentChatConversations != null) {
            ((ChatActionPanelView) getView().findViewById(R.id.chat_action_view))
                    .reloadUnreadMsgCounter(
                            currentChatConversations.getUnreadCount()
                    );
        }
    }

    /**
     * A group preview matches messages by group id and a one-to-one preview by user id. A
     * one-to-one message never matches a group preview, and a message without a chat never matches
     * at all.
     */
    private boolean isCurrentChat(ChatMessage message) {
        if (message == null || message.getChat() == null || currentChatPreview == null) {
            return false;
        }

        if (currentChatPreview.getGroup() != null) {
            if (message.getChat().getGroup() != null) {
                if (currentChatPreview.getGroup().getId().equals(
                        message.getChat().getGroup().getId())) {
                    return true;
                }
            }
        } else if (currentChatPreview.getUser() != null) {
            if (message.getChat().getUser() != null) {
                if (currentChatPreview.getUser().getId().equals(
                        message.getChat().getUser().getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onFetchOldMessages() {
        if (chatFragment != null) {
            chatFragment.reloadMessages();
        }
    }

    /**
     * Panel events reach this fragment through anonymous listeners, so these interface methods
     * stay empty.
     */
    @Override
    public void onSoundSent(String path) {

    }

    @Override
    public void onTextSent(String message) {

    }

    @Override
    public void onPhotoRequested(String imagePath) {

    }

    /**
     * Flag 0 requests the keyboard with no extra show options.
     */
    public void showKayboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    public void hideKayboard() {
        InputMethodManager keyboard = (InputMethodManager) getView().getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment root's window token, so the keyboard closes whichever field has focus.
        keyboard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Runs at once and then every minute while the view exists. With the list hidden, the header
     * is rebuilt (which also recomputes the chat preview); with it open, the list adapter is
     * notified so its rows rebind. Once the view is gone the runnable stops rescheduling.
     */
    public void startTimeRefresher() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getView() != null && getView().getContext() != null) {
                    if (getView().findViewById(R.id.map_meet_list_layout).getVisibility() != View.VISIBLE) {
                        loadHeader();
                    } else {
                        ListView listView = (ListView) getView().findViewById(R.id.map_meet_list);
                        // Adding a header or footer makes ListView wrap the adapter in
                        // HeaderViewListAdapter, so the meetings adapter is reached through
                        // getWrappedAdapter.
                        if (listView.getAdapter() != null
                                && listView.getAdapter() instanceof HeaderViewListAdapter
                                && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null
                                && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof MiniMeetsAdapter
                                ) {
                            ((MiniMeetsAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
                                    .notifyDataSetChanged();
                        }
                    }
                    getMainHandler().postDelayed(this, 60 * 1000);
                }
            }
        };
        getMainHandler().post(r);
    }


    /**
     * Hides the chat spinner and forwards the login to the chat fragment, if one exists.
     */
    public void chatLogin() {
        if (getView() != null) {
            getView().findViewById(R.id.chat_panel_pb).setVisibility(View.GONE);
        }
        if (chatFragment != null) {
            chatFragment.chatLogin();
        }
    }

    /**
     * Rebuilds the chat preview from the first active meet. If the chat is open with a fragment
     * under the tag, that fragment is reused and given the held conversation.
     */
    public void loadCurrentConversation() {
        ArrayList<Meeting> tempArray = MeetingManager.INSTANCE.getCurrentActiveMeets();
        if (tempArray != null && !tempArray.isEmpty()) {
            currentChatPreview = new ChatPreview(tempArray.get(0));
        }
        if (isChatOpened && getFragmentManager().findFragmentByTag(CHAT_FRAGMENT) != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(CHAT_FRAGMENT);
            if (fragment != null && fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
                chatFragment.setChatConversation(currentChatConversations);
            } else {
                chatFragment.setChatConversation(currentChatConversations);
                chatFragment =
                        new ChatFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_layout,
                        chatFragment,
                        CHAT_FRAGMENT)
                        .commit();
            }
        }
    }

    /**
     * Refreshes the greeting and sets the tutorial text to the "hey" string, the user's name and a
     * comma. It loads the profile picture only for a non-empty URL.
     */
    public void loadBubble() {
        setupMeetMsg();
        if (UserManager.getInstance() != null) {
            if (UserManager.getInstance().getCurrentUser() != null) {
                if (UserManager.getInstance().getCurrentUser().getServerName() != null) {
                    ((TextView) getView().findViewById(R.id.tut_text_1)).
                            setText(
                                    TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey)
                                            + UserManager.getInstance().getCurrentUser().getServerName()
                                            + ","
                            );
                }
            }
        }
        if (UserManager.getInstance().getCurrentUser().getPicUrl() != null
                && !UserManager.getInstance().getCurrentUser().getPicUrl().isEmpty()) {
            new ImageLoaderUtils().loadImageWithUrlVerify(UserManager.getInstance().getCurrentUser().getPicUrl(),
                    (ImageView) getView().findViewById(R.id.sign_in_user_iamge));
        }
    }

    public boolean isMiniMeetViewVisible() {
        MiniMeetView view = (MiniMeetView) getView().findViewById(R.id.map_meet_header);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports false when the header view is absent.
     */
    public boolean isMiniMeetViewInExposeMose() {
        MiniMeetView view = (MiniMeetView) getView().findViewById(R.id.map_meet_header);
        return view != null ? view.isInExposeMode() : false;
    }

    public boolean isShowingTutorial() {
        return isShowingTutorial;
    }

    public void setIsShowingTutorial(boolean isShowingTutorial) {
        this.isShowingTutorial = isShowingTutorial;
    }
}
