/*
 * Sends named analytics events through Localytics and holds the event names for four funnels:
 * registration, meeting creation, group creation and location sharing. Callers pass one of the
 * public static strings to send, which tags the event and writes a debug log line with the same
 * name.
 */
package torsara.com.torsara.framework.managers;

import android.util.Log;

import com.localytics.android.Localytics;

public class LocalyticsManager {
	// API's
	public static void send(String eventToSend) {
		// The string passed is the exact event name that gets reported, so editing a constant
		// changes what analytics records for that step.
		Localytics.tagEvent(eventToSend);
		Log.d("Localytics", "Localytics sent event - " + eventToSend);
	}
	
	// FUNNELS
// a.Registration Funnel:

	public static String REGISTRATION_FUNNEL_1 = "First_launch_of_the app";

	public static String REGISTRATION_FUNNEL_2 = "Server_gets_the_phone_number";

	public static String REGISTRATION_FUNNEL_3 = "User_approved_phone_number";

	public static String REGISTRATION_FUNNEL_4 = "Server_approved_the_password";

// b.Meeting Creation Funnel:

	public static String CREATE_MEETING_FUNNEL_1 = "Home_Screen_open";

	public static String CREATE_MEETING_FUNNEL_2 = "Meets_button_clicked";

	public static String CREATE_MEETING_FUNNEL_3 = "Add_friends_Done_button_clicked";

	public static String CREATE_MEETING_FUNNEL_4 = "Add_time_Done_button_clicked";

	public static String CREATE_MEETING_FUNNEL_5 = "Add—location_Done_button_clicked";

	public static String CREATE_MEETING_FUNNEL_6 = "Send_invite_Meeting_Invite_sent";

// c.Create Group Funnel:

	public static String CREATE_GROUP_FUNNEL_1 = "Home_Screen_open";

	/**
	 * Same event name as CREATE_MEETING_FUNNEL_2, and the funnel's first step matches
	 * CREATE_MEETING_FUNNEL_1, so up to here a tagged event cannot tell these funnels apart.
	 */
	public static String CREATE_GROUP_FUNNEL_2 = "Meets_button_clicked";

	public static String CREATE_GROUP_FUNNEL_3 = "Add_friends_Save_as_group_button_clicked";

	public static String CREATE_GROUP_FUNNEL_4 = "New_group_Done_button_clicked";

// d.Share Location Funnel:

	public static String SHARE_LOCATION_FUNNEL_1 = "Home_Screen_open";

	public static String SHARE_LOCATION_FUNNEL_2 = "Share_location_button_pressed";

	public static String SHARE_LOCATION_FUNNEL_3 = "Add_friends_Done";

	public static String SHARE_LOCATION_FUNNEL_4 = "Add_message_Send";


}
