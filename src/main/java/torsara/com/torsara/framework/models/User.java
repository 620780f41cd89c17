/*
 * Represents a user: phone number parts, server name, local contact link, messaging credentials
 * and picture URL. getName chooses the text to show, falling back from a fixed label for the
 * signed-in user to the server name and then to a formatted phone number. The signed-in user is
 * found through UserManager by comparing ids. Equality and hashing also go by id, and phone
 * numbers are parsed and formatted with libphonenumber.
 */
package torsara.com.torsara.framework.models;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Date;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class User extends BaseModel<User> implements Filtarable {

	private String countryCode;
	
	private String phone;

	private String serverName;	

	/**
	 * Defaults to -1 instead of null.
	 */
	private Long localContactId = (long) -1;

	private Boolean isActive;

	private Date lastChosenDate;

    private String xmppUserName;

    private String xmppPassword;

    private Integer xmppId;

    private String picUrl;

    private Boolean isCachedToHistory = false;

    public Integer getXmppId() {

        return xmppId;
    }

    public void setXmppId(Integer xmppId) {
        this.xmppId = xmppId;
    }


    public String getPicUrl() {

        return picUrl;
    }


    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }


    public String getCountryCode() {
		
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		
		this.countryCode = countryCode;
	}
	
	public String getPhone() {
		
		return phone;
	}
	
	public void setPhone(String phone) {
		
		this.phone = phone;
	}
	
	public String getServerName() {
		
		return serverName;
	}

	public void setServerName(String serverName) {

		this.serverName = serverName;
	}

	public Long getLocalContactId() {

		return localContactId;
	}

	public void setLocalContactId(Long localContactId) {

		this.localContactId = localContactId;
	}

	public Boolean getIsActive() {

		return isActive;
	}

	public void setIsActive(Boolean isActive) {

		this.isActive = isActive;
	}

	public Date getLastChosenDate() {

		return lastChosenDate;
	}

	public void setLastChosenDate(Date lastChosenDate) {

		this.lastChosenDate = lastChosenDate;
	}	

	/**
	 * Order: the you string for the current user, then serverName unless it is empty or the
	 * literal text "null", then getDisplayNumber, which may itself return null.
	 */
	public String getName(){

		if (isCurrentUser()){
			
			return TorsaraApplication.getContext().getString(R.string.hardcoded_string_you);
            
		} else if (serverName != null && !serverName.isEmpty() && !serverName.equals("null")) {

            return serverName;

        } else {

            return getDisplayNumber();
        }
	}

    public Boolean isCurrentUser(){

        // False for a user without an id; otherwise compares with the current user's id.
        return getId() == null? false : UserManager.getInstance().getCurrentUser().getId().equals(getId());
    }

    @Override
    public boolean filter(String text) {

        // Case-insensitive prefix match on getName, so the current user is matched against the you
        // label rather than the server name.
        return getName() != null && getName().toLowerCase().startsWith(text.toLowerCase());
    }

    @Override
    public BaseCache getInstanceOfCache() {

        return null;
    }

    public String getXmppUserName() {

        return xmppUserName;
    }

    public void setXmppUserName(String xmppUserName) {

        this.xmppUserName = xmppUserName;
    }

    public String getXmppPassword() {

        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {

        this.xmppPassword = xmppPassword;
    }

    /**
     * Removes '+' from the country code and every '*' and '#' from the phone, after which both
     * must be plain digits to parse. When libphonenumber accepts the number, it picks E.164 or
     * national format by comparing the country code with the SIM country. Returns null when either
     * part is null or the number is not valid.
     */
    public String getDisplayNumber(){

        String displayNumber = null;
        if (countryCode != null && phone != null){

            Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();

            numberProto.setCountryCode(Integer.parseInt(countryCode.replace("+","")));

            String flatNumber = phone.replaceAll("\\*","");
            flatNumber = flatNumber.replaceAll("#","");

            numberProto.setNationalNumber(Long.parseLong(flatNumber));

            if (PhoneNumberUtil.getInstance().isValidNumber(numberProto)){

                TelephonyManager tm = (TelephonyManager)TorsaraApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String countryISO = tm.getSimCountryIso().toUpperCase();

                // The stored country code text is compared with the SIM region's calling code as a
                // decimal string; for example, 44 with a GB SIM gives national format, and a
                // differing code gives E.164.
                if (!countryCode.equals(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryISO)))){

                    displayNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

                } else {


                    displayNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                }
            }
        }

        return displayNumber;
    }

    /**
     * Parses as getDisplayNumber does but formats every valid number in E.164 whatever the SIM
     * country; null when a part is missing or the number is not valid.
     */
    public String getNormalaizedNumber(){

        String displayNumber = null;
        if (countryCode != null && phone != null){

            Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();

            numberProto.setCountryCode(Integer.parseInt(countryCode.replace("+","")));

            String flatNumber = phone.replaceAll("\\*","");
            flatNumber = flatNumber.replaceAll("#","");

            numberProto.setNationalNumber(Long.parseLong(flatNumber));

            if (PhoneNumberUtil.getInstance().isValidNumber(numberProto)){

                TelephonyManager tm = (TelephonyManager)TorsaraApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String countryISO = tm.getSimCountryIso().toUpperCase();

                displayNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

            }
        }

        return displayNumber;
    }

	public boolean isCurrent() {

		// Unlike isCurrentUser, this first checks that a current user exists, then compares that
		// user's id with this one's.
		return UserManager.getInstance().getCurrentUser() == null? false : UserManager.getInstance().getCurrentUser().getId().equals(getId()) ? true : false;
	}

    @Override
    public int hashCode() {

        // Hashes by id only, in line with equals.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == null && o == null){
            return true;
        }

        if (o == null || !(o instanceof User)){
            return false;
        }

        // Any User, including subclasses, passes the type check; ids alone decide equality.
        return ((User)o).getId().equals(getId());
    }

	public Long generateChatId() {

		// Widens xmppId to a Long, so the chat id follows the messaging id.
		return Long.valueOf(getXmppId());
	}

    public Boolean isCachedToHistory() {
        return isCachedToHistory;
    }

    public void setIsCachedToHistory(Boolean isCachedToHistory) {
        this.isCachedToHistory = isCachedToHistory;
    }
}
