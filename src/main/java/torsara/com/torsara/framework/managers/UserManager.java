/*
 * Keeps the signed-in user and two tokens in memory, backed by the default SharedPreferences so
 * they survive restarts. Token getters read preferences only while the cached field is null, and
 * setters write both the field and the preference with a synchronous commit. The user is stored
 * through its own save call, only its id goes into preferences, and refreshCurrentUser reloads it
 * by that id through ORM.
 */
package torsara.com.torsara.framework.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.User;

public class UserManager {
	
	private static UserManager instance;
	
	private User currentUser;
	 
	private String inAppToken;
	private String deviceToken;
	private Long currentDuration;
	
	private static final String CURRENT_USER_ID = "current_user_id";
	private static final String DEVICE_TOKEN_PREFRENCE_KEY = "device_app_token";
	private static final String IN_APP_TOKEN_PREFERENCE_KEY = "in_app_token";

	/**
	 * Created on first call and shared after that.
	 */
	public static UserManager getInstance() {
		if (UserManager.instance == null) {
			UserManager.instance = new UserManager();
		}
		return instance;
	}
	
	public String getInAppToken() {
		// A missing stored value leaves the field null, so later calls read preferences again
		// until a token is stored.
		if (inAppToken == null) {
			inAppToken = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext())
					.getString(IN_APP_TOKEN_PREFERENCE_KEY, null);
		} 
		return inAppToken;
	}
	public void setInAppToken(String inAppToken) {
		this.inAppToken = inAppToken;
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext()).edit();
		preferences.putString(IN_APP_TOKEN_PREFERENCE_KEY, inAppToken);
		preferences.commit();
	}

	public String getDeviceToken() {
		if (deviceToken == null) {
			deviceToken = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext())
					.getString(DEVICE_TOKEN_PREFRENCE_KEY, null);
		} 
		return deviceToken;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext()).edit();
		preferences.putString(DEVICE_TOKEN_PREFRENCE_KEY, deviceToken);
		preferences.commit();
	}

	public User getCurrentUser() {
		return currentUser;
	}
	
	public void setCurrentUser(User currentUser) {
		// save runs before getId is read; with a null id the stored id keeps its old value, while
		// the in-memory user is still replaced.
		currentUser.save();

		if (currentUser.getId() != null) {
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext()).edit();
			preferences.putLong(CURRENT_USER_ID, currentUser.getId());
			preferences.commit();
		}
		
		this.currentUser = currentUser;
	}

	public String getCurrentDurationString() {

		// Always the same resource string, whatever the user's state.
		return TorsaraApplication.getContext().getString(R.string.hardcoded_string_calculating_time);
	}
	
	public boolean refreshCurrentUser() {
		long userId = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext())
				.getLong(CURRENT_USER_ID, -1);
		
		// -1 marks no stored id; then currentUser keeps whatever it held, so the result reflects
		// the earlier value.
		if (userId != -1) {
			currentUser =  (User) ORM.getById(User.class, userId);
		}
		
		return currentUser != null;
	}
	
}
