/*
 * Holds the fixed screen, category and action strings reported to Google Analytics, plus one
 * static send method that reports a single event. A caller passes a screen name, a category and an
 * action. send builds a fresh Tracker, gives it the screen name, and sends one event hit that
 * carries the category and action. It then writes the same three values to the debug log. No state
 * is kept between calls, so each call stands alone and the constants are the only shared data.
 */
package torsara.com.torsara.framework.managers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * All members are static, so callers use the constants and send without an instance. Every
 * constant value is sent exactly as written, so editing a string changes how its events group in
 * reports.
 */
public class GoogleAnalyticsManager {

	/**
	 * Values for the category argument of send. Some share their text with a screen name, such as
	 * "Create meet" and "Meets", so one string can appear as both screen and category.
	 */
	public static final String CATEGORY_SIGNUP = "Signup";
	public static final String CATEGORY_CREATE_MEET = "Create meet";
	public static final String CATEGORY_NO_ACCESS = "No access";
	public static final String CATEGORY_TUTORIAL = "Tutorial";
	public static final String CATEGORY_INVITE = "Invite";
	public static final String CATEGORY_CHAT = "Chat";
	public static final String CATEGORY_MAP = "Map";
	public static final String CATEGORY_MEETS = "Meets";
	public static final String CATEGORY_MEETING_MAP = "Meeting/map";
	public static final String CATEGORY_MEETING = "Meeting";
	public static final String CATEGORY_CREATE_MEETING = "Create meeting";
	public static final String CATEGORY_PUSH = "Push";
	public static final String CATEGORY_SHARE_LOCATION = "Shared location";
	public static final String CATEGORY_MENU = "Menu";
	public static final String CATEGORY_CREATE_GROUP = "Create group";

	
	/**
	 * Screen names for the profile and phone screens. The ACTION_ values below start with the same
	 * words joined by underscores, so "Create profile" pairs with "Create_profile_Input_name".
	 */
	public static final String NAME_CREATE_PROFILE = "Create profile";
	public static final String NAME_ENTER_PHONE = "Enter phone";
	public static final String NAME_VALIDATE_PHONE = "Validate phone";
	
	/**
	 * Action strings for the three screens above. The Didn’t_get_code value contains a typographic
	 * apostrophe, not an ASCII quote, and reports group it apart from the same text typed with a
	 * plain quote.
	 */
	public static final String ACTION_LETS_GO = "Create_profile_Let's_go";
	public static final String ACTION_INPUT_NAME = "Create_profile_Input_name";
	public static final String ACTION_UPLOAD_PIC = "Create_profile_Upload_pic";
	public static final String ACTION_INPUT_COUNTRY = "Enter_phone_Input_country";
	public static final String ACTION_INPUT_PHONE_NUMBER = "Enter_phone_Input_phone_number";
	public static final String ACTION_INPUT_PASSWORD = "Validate_phone_Input_password";
	public static final String ACTION_BACK_INPUT_PASSWORD = "Validate_phone_Back_input_password";
	public static final String ACTION_NEXT_INPUT_PASSWORD = "Validate_phone_Next_input_password";
	public static final String ACTION_DIDNT_GET_CODE = "Validate_phone_Didn’t_get_code";
	
	/**
	 * Screen name that goes with the Last_thing actions that follow.
	 */
	public static final String NAME_LAST_THING = "Last thing";
	
	/**
	 * Actions sharing the Last_thing prefix of the screen above. Each is a separate report row.
	 */
	public static final String ACTION_LAST_THING_NAME = "Last_thing_Name";
	public static final String ACTION_LAST_THING_SWIPE = "Last_thing_Swipe";
	public static final String ACTION_LAST_THING_SEND = "Last_thing_Send";
	public static final String ACTION_LAST_THING_MEETING_CREATED = "Last_thing_Meeting_created";
	
	/**
	 * Same text as CATEGORY_CREATE_MEET, so an event sent with both reads "Create meet" for screen
	 * and category.
	 */
	public static final String NAME_CREATE_MEET = "Create meet";
	
	/**
	 * Actions tied to NAME_CREATE_MEET by their Create_meet prefix, including the done and cancel
	 * outcomes.
	 */
	public static final String ACTION_CREATE_MEET_WITH = "Create_meet_With";
	public static final String ACTION_CREATE_MEET_WHERE = "Create_meet_Where";
	public static final String ACTION_CREATE_MEET_WHEN = "Create_meet_When";
	public static final String ACTION_CREATE_MEET_DONE = "Create_meet_Done";
	public static final String ACTION_CREATE_MEET_CANCEL = "Create_meet_Cancel";
	
	/**
	 * Screen name for the Decide_Where actions below. Its capital W carries into each action
	 * prefix.
	 */
	public static final String NAME_DECIDE_WHERE = "Decide Where";
	
	/**
	 * The done action is spelled in capitals, "DONE", unlike the "Done" used on other screens.
	 * Reports treat the two spellings as different actions.
	 */
	public static final String ACTION_DECIDE_WHERE_TEXT = "Decide_Where_Text";
	public static final String ACTION_DECIDE_WHERE_MEETING_POINT = "Decide_Where_Meeting_point";
	public static final String ACTION_DECIDE_WHERE_DONE = "Decide_Where_DONE";
	public static final String ACTION_DECIDE_WHERE_CANCEL = "Decide_Where_Cancel";
	
	/**
	 * Screen name for the When_ actions below.
	 */
	public static final String NAME_WHEN = "When";
	
	/**
	 * Preset time choices, an other-time choice, and done and cancel actions for the When screen.
	 * Each preset is a separate action string, not a value field.
	 */
	public static final String ACTION_WHEN_30_MIN = "When_30_min";
	public static final String ACTION_WHEN_45_MIN = "When_45_min";
	public static final String ACTION_WHEN_60_MIN = "When_00_min";
	public static final String ACTION_WHEN_OTHER_TIME = "When_Other_time";
	public static final String ACTION_WHEN_DONE = "When_Done";
	public static final String ACTION_WHEN_CANCEL = "When_Cancel";
	
	/**
	 * Screen name and its single cancel action.
	 */
	public static final String NAME_NO_ACCESS_TO_PHOTO = "No access to photos";
	
	public static final String ACTION_NO_ACCESS_TO_PHOTO_CANCEL = "No_access_to_photos_Cancel";
	
	/**
	 * Screen name for the Map_tutorial actions below.
	 */
	public static final String NAME_MAP_TUTORIAL = "Map tutorial";
	
	public static final String ACTION_MAP_TUTORIAL_MEET = "Map_tutorial_Meet";
	public static final String ACTION_MAP_TUTORIAL_MEETS = "Map_tutorial_Meets";
	public static final String ACTION_MAP_TUTORIAL_EXPOSE = "Map_tutorial_Expose";
	public static final String ACTION_MAP_TUTORIAL_MENU = "Map_tutorial_Menu";
	
	/**
	 * Screen name for the Send_Invite actions. Their prefix uses a capital I, unlike the screen
	 * name.
	 */
	public static final String NAME_SEND_INVITE = "Send invite";
	
	public static final String ACTION_SEND_INVITE_SCREEN = "Send_Invite_Screen";
	public static final String ACTION_SEND_INVITE_CLOSE = "Send_Invite_Close";
	
	/**
	 * Screen name with a single close action.
	 */
	public static final String NAME_INVITE_SET = "Invite set";
	
	public static final String ACTION_INVITE_SET_CLOSE = "Invite_set_Close";
	
	/**
	 * Screen name for the Send_link actions, covering background, close and send.
	 */
	public static final String NAME_SEND_LINK = "Send link";
	
	public static final String ACTION_SEND_LINK_BACKGROUND = "Send_link_Background";
	public static final String ACTION_SEND_LINK_CLOSE = "Send_link_Close";
	public static final String ACTION_SEND_LINK_SEND = "Send_link_Send";
	
	/**
	 * Screen name for the Group_chat actions below.
	 */
	public static final String NAME_GROUP_CHAT = "Group chat";
	
	/**
	 * Group chat actions. The expose action uses a lowercase e, unlike the other actions here.
	 */
	public static final String ACTION_GROUP_CHAT_GROUP_INFO = "Group_chat_Group_info";
	public static final String ACTION_GROUP_CHAT_CAMERA = "Group_chat_Camera";
	public static final String ACTION_GROUP_CHAT_MESSAGE_SENT = "Group_chat_Message_sent";
	public static final String ACTION_GROUP_CHAT_MEET = "Group_chat_Meet";
	public static final String ACTION_GROUP_CHAT_EXPOSE = "Group_chat_expose";
	public static final String ACTION_GROUP_CHAT_PIC_SENT = "Group_chat_Pic_sent";
	public static final String ACTION_GROUP_CHAT_MEET_EXPOSE = "Group_chat_Meet_expose";
	
	/**
	 * Screen name whose action prefix spells the plus sign as "_+_", giving
	 * "Group_chat_+_meets_...".
	 */
	public static final String NAME_GROUP_CHAT_PLUS_MEETS = "Group chat + meets";
	
	public static final String ACTION_GROUP_CHAT_MEETS_GROUP_INFO = "Group_chat_+_meets_Group_info";
	public static final String ACTION_GROUP_CHAT_MEETS_MEETING_INFO = "Group_chat_+_meets_Meeting_info";
	public static final String ACTION_GROUP_CHAT_MEETS_CAMERA = "Group_chat_+_meets_Camera";
	public static final String ACTION_GROUP_CHAT_MEETS_MESSAGE_SENT = "Group_chat_+_meets_Message_sent";
	public static final String ACTION_GROUP_CHAT_MEETS_PIC_SENT = "Group_chat_+_meets_Pic_sent";
	
	/**
	 * Screen name for the Map_meet_top actions. The Don’t_show action below uses a typographic
	 * apostrophe.
	 */
	public static final String NAME_MAP_MEET_TOP = "Map meet top";
	
	public static final String ACTION_MAP_MEET_TOP_MAP = "Map_meet_top_Map";
	public static final String ACTION_MAP_MEET_TOP_FRIENDS = "Map_meet_top_Friends";
	public static final String ACTION_MAP_MEET_TOP_MEETING = "Map_meet_top_Meeting";
	public static final String ACTION_MAP_MEET_TOP_SIDEBAR = "Map_meet_top_Sidebar";
	public static final String ACTION_MAP_MEET_TOP_DONT_SHOW = "Map_meet_top_Don’t_show";
	public static final String ACTION_MAP_MEET_TOP_MINIMIZE = "Map_meet_top_Minimize";
	
	/**
	 * Same text as CATEGORY_MEETS, so screen and category read alike in reports.
	 */
	public static final String NAME_MEETS = "Meets";
	
	public static final String ACTION_MEETS_MENU = "Meets_Menu";
	public static final String ACTION_MEETS_MAP = "Meets_Map";
	public static final String ACTION_MEETS_ADD = "Meets_Add";
	
	/**
	 * Screen name for the Meets_full actions below.
	 */
	public static final String NAME_MEETS_FULL = "Meets full";
	
	public static final String ACTION_MEETS_FULL_MAP = "Meets_full_Map";
	public static final String ACTION_MEETS_FULL_LOOK = "Meets_full_Look";
	public static final String ACTION_MEETS_FULL_MEET = "Meets_full_Meet";
	public static final String ACTION_MEETS_FULL_SIDEBAR = "Meets_full_Sidebar";
	public static final String ACTION_MEETS_FULL_ADD = "Meets_full_Add";
	
	/**
	 * Screen name for the Meet_push actions, covering show map, background and close.
	 */
	public static final String NAME_MEET_PUSH = "Meet push";
	
	public static final String ACTION_MEET_PUSH_SHOW_MAP = "Meet_push_Show_map";
	public static final String ACTION_MEET_PUSH_BACKGROUND = "Meet_push_Background";
	public static final String ACTION_MEET_PUSH_CLOSE = "Meet_push_Close";
	
	/**
	 * Screen name for the Meet_map actions below.
	 */
	public static final String NAME_MEET_MAP = "Meet map";
	
	/**
	 * Meet map actions. Reports show each value exactly as written, including the member action's
	 * "Meting" spelling.
	 */
	public static final String ACTION_MEET_MAP_TORSARA = "Meet_map_Torsara";
	public static final String ACTION_MEET_MAP_MESSAGE = "Meet_map_Message";
	public static final String ACTION_MEET_MAP_SHOW_ME = "Meet_map_Show_me";
	public static final String ACTION_MEET_MAP_HIDE_ME = "Meet_map_Hide_me";
	public static final String ACTION_MEET_MAP_MEETING_MEMBER = "Meet_map_Meting_member";
	public static final String ACTION_MEET_MAP_SHOW_MORE = "Meet_map_Show_more";
	public static final String ACTION_MEET_MAP_MEETING_POINT = "Meet_map_Meeting_point";
	public static final String ACTION_MEET_MAP_SIDE_BAR = "Meet_map_Side_bar";
	public static final String ACTION_MEET_MAP_TITLE = "Meet_map_Title";
	
	/**
	 * Screen name for the Group_attending actions, covering the three reply choices and the info
	 * and member taps.
	 */
	public static final String NAME_GROUP_ATTENDING = "Group attending";
	
	public static final String ACTION_GROUP_ATTENDING_GOING = "Group_attending_Going";
	public static final String ACTION_GROUP_ATTENDING_MAYBE = "Group_attending_Maybe";
	public static final String ACTION_GROUP_ATTENDING_NOT_GOING = "Group_attending_Not_Going";
	public static final String ACTION_GROUP_ATTENDING_ATTENDING_BACKGROUND = "Group_attending_Attending_background";
	public static final String ACTION_GROUP_ATTENDING_MEETING_INFO = "Group_attending_Meeting_info";
	public static final String ACTION_GROUP_ATTENDING_GROUP_INFO = "Group_attending_Group_info";
	public static final String ACTION_GROUP_ATTENDING_MEMBER = "Group_attending_Member";
	
	/**
	 * Screen name for the Add_friends actions below.
	 */
	public static final String NAME_ADD_FRIENDS = "Add friends";
	
	/**
	 * Add friends actions. The Don’t_save value mixes a typographic apostrophe with a space before
	 * "as_group", and both are sent as is.
	 */
	public static final String ACTION_ADD_FRIENDS_SAVE_AS_GROUP = "Add_friends_Save_as_group";
	public static final String ACTION_ADD_FRIENDS_FRIEND_ADDED = "Add_friends_Friends_added";
	public static final String ACTION_ADD_FRIENDS_DONT_SAVE_AS_GROUP = "Add_friends_Don’t_save as_group";
	public static final String ACTION_ADD_FRIENDS_BACK = "Add_friends_Back";
	public static final String ACTION_ADD_FRIENDS_NAME_THE_GROUP = "Add_friends_Name_the_group";
	
	/**
	 * Screen name for the My_location_map actions. The My_location action value is spelled
	 * "My_loction".
	 */
	public static final String NAME_MY_LOCATION_MAP = "My location map";
	
	public static final String ACTION_MY_LOCATION_MAP_SHARE_LOCATION_NOW = "My_location_map_Share_location_now";
	public static final String ACTION_MY_LOCATION_MAP_SIDEBAR = "My_location_map_Sidebar";
	public static final String ACTION_MY_LOCATION_MAP_MY_LOCATION = "My_location_map_My_loction";
	public static final String ACTION_MY_LOCATION_MAP_TORSARA = "My_location_map_Torsara";
	public static final String ACTION_MY_LOCATION_MAP_MEETING_SOON = "My_location_map_Meeting_soon";
	
	/**
	 * Screen name for the Waiting_location_sharing actions below.
	 */
	public static final String NAME_WAITING_LOCATION_SHARING = "Waiting location sharing";
	
	public static final String ACTION_WAITING_LOCATION_SHARING_MESSAGE = "Waiting_location_sharing_Message";
	public static final String ACTION_WAITING_LOCATION_SHARING_TORSARA = "Waiting_location_sharing_Torsara";
	public static final String ACTION_WAITING_LOCATION_SHARING_TITLE = "Waiting_location_sharing_Title";
	
	/**
	 * Screen name for the Share_location actions, covering close, share back and let me see.
	 */
	public static final String NAME_SHARE_LOCATION = "Share location";
	
	public static final String ACTION_SHARE_LOCATION_CLOSE = "Share_location_Close";
	public static final String ACTION_SHARE_LOCATION_SHARE_BACK = "Share_location_Share_back";
	public static final String ACTION_SHARE_LOCATION_LET_ME_SEE = "Share_location_Let_me_see";
	
	/**
	 * Screen name for the Shared_map actions. SIDE_BAR in the constant name maps to "Sidebar" in
	 * the value.
	 */
	public static final String NAME_SHARED_MAP = "Shared map";
	
	public static final String ACTION_SHARED_MAP_TORSARA = "Shared_map_Torsara";
	public static final String ACTION_SHARED_MAP_MESSAGE = "Shared_map_Message";
	public static final String ACTION_SHARED_MAP_MEMBER = "Shared_map_Member";
	public static final String ACTION_SHARED_MAP_GPS = "Shared_map_GPS";
	public static final String ACTION_SHARED_MAP_SIDE_BAR = "Shared_map_Sidebar";
	public static final String ACTION_SHARED_MAP_TITLE = "Shared_map_Title";
	public static final String ACTION_SHARED_MAP_CLOSE = "Shared_map_Close";
	
	/**
	 * Screen name and its two edit actions.
	 */
	public static final String NAME_SIDEBAR_PROFILE = "Sidebar profile";
	
	public static final String ACTION_SIDEBAR_PROFILE_PIC_EDIT = "Sidebar_profile_Pic_edit";
	public static final String ACTION_SIDEBAR_PROFILE_NAME_EDIT = "Sidebar_profile_Name_edit";
	
	/**
	 * Screen name for the Sidebar actions. The NOTIFICATION constant holds the plural
	 * "Notifications".
	 */
	public static final String NAME_SIDEBAR = "Sidebar";
	
	public static final String ACTION_SIDEBAR_MY_PROFILE = "Sidebar_My_profile";
	public static final String ACTION_SIDEBAR_NOTIFICATION = "Sidebar_Notifications";
	public static final String ACTION_SIDEBAR_INVITE_FRIENDS = "Sidebar_Invite_friends";
	public static final String ACTION_SIDEBAR_FEEDBACK = "Sidebar_Feedback";
	public static final String ACTION_SIDEBAR_ABOUT = "Sidebar_About";
	public static final String ACTION_SIDEBAR_BACK = "Sidebar_Back";
	
	/**
	 * Screen name for the four on/off push toggle actions.
	 */
	public static final String NAME_SIDEBAR_PUSH = "Sidebar push";
	
	public static final String ACTION_SIDEBAR_PUSH_MEETING_PUSH_OFF = "Sidebar_push_Meeting_push_Off";
	public static final String ACTION_SIDEBAR_PUSH_MEETING_PUSH_ON = "Sidebar_push_Meeting_push_On";
	public static final String ACTION_SIDEBAR_PUSH_CHAT_PUSH_ON = "Sidebar_push_Chat_push_On";
	public static final String ACTION_SIDEBAR_PUSH_CHAT_PUSH_OFF = "Sidebar_push_Chat_push_Off";
	
	/**
	 * Screen name for the group settings actions. Two of its action values, "Group_member" and
	 * "Mute", carry no screen prefix.
	 */
	public static final String NAME_GROUP_SETTINGS = "Group settings";
	
	public static final String ACTION_GROUP_SETTINGS_EDIT_GROUP_NAME = "Group_settings_Edit_group_name";
	public static final String ACTION_GROUP_SETTINGS_EDIT_PHOTO = "Group_settings_Edit_photo";
	public static final String ACTION_GROUP_SETTINGS_GROUP_MEMBER = "Group_member";
	public static final String ACTION_GROUP_SETTINGS_MUTE = "Mute";
	
	/**
	 * The constant is named NAME_MEET_ADD_MESSAGE, but its value is "Add message", matching the
	 * Add_message action prefix.
	 */
	public static final String NAME_MEET_ADD_MESSAGE = "Add message";
	
	public static final String ACTION_ADD_MESSAGE_TEXT = "Add_message_Text";
	public static final String ACTION_ADD_MESSAGE_DONE = "Add_message_Done";
	public static final String ACTION_ADD_MESSAGE_CANCEL = "Add_message_Cancel";
	
	/**
	 * Screen name for the New_group actions below.
	 */
	public static final String NAME_NEW_GROUP = "New group";
	
	public static final String ACTION_NEW_GROUP_NAME_THE_GROUP = "New_group_Name_the_group";
	public static final String ACTION_NEW_GROUP_GROUP_PHOTO = "New_group_Group_photo";
	public static final String ACTION_NEW_GROUP_DONE = "New_group_Done";
	public static final String ACTION_NEW_GROUP_CANCEL = "New_group_Cancel";
	
	/**
	 * Reports one event. The screen goes on the tracker, while the category and action go into the
	 * hit. None of the three strings is checked here, so null or empty values are passed straight
	 * to the library.
	 */
	public static void send(Context context, String screen, String category, String action){
		// A new Tracker is created on every call from the GoogleAnalytics instance for the given
		// context, using the fixed property id string. No tracker is cached or reused.
		Tracker t = GoogleAnalytics.getInstance(context).newTracker(
		        "UA-XXXXXXXX-X");
		        // The screen name set on a tracker is attached to the hits it sends afterwards.
		        // Because the tracker is new for each call, a screen never carries over into a
		        // later call's event.
		        t.setScreenName(screen);
		        // The event hit has only a category and an action. No label or value is set, so
		        // report rows split by those two strings alone.
		        t.send(new HitBuilders.EventBuilder()
	            .setCategory(category)
	            .setAction(action)
	            .build());
		 // Logged after the hit is handed to the tracker, which dispatches hits on its own
		 // schedule. This line shows the hand-off, not delivery.
		 Log.d("GoogleAnalyticsManager", " Sending - screen - " + 
				 	screen + ", category - " + category + ", + action - " + action);
		 
	}

}
