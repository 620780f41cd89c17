package torsara.com.torsara.framework.managers;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.abs.BaseModel;

/**
 * The device's contacts that have a phone number, as users: the stored users the server matched
 * to a contact (ContactsGetAll sets their localContactId; a group sync that saved the user again
 * leaves it unset, so the user's number is matched then) as they are, and every other contact
 * as an inactive user with id 0, its name, its first number and its localContactId. Reads the
 * contacts provider and the database, so call it off the main thread.
 */
public class ContactsManager {

    private static List<User> allContacts;

    public static synchronized void refreshAllContacts() {
        Map<Long, String[]> contacts = readDeviceContacts();
        List<User> result = new ArrayList<>();
        Set<Long> matched = new HashSet<>();
        Map<String, Long> byNumber = new HashMap<>();
        for (Map.Entry<Long, String[]> contact : contacts.entrySet()) {
            String[] split = split(contact.getValue()[1]);
            byNumber.put(split[0] + split[1], contact.getKey());
        }

        List<BaseModel> stored = ORM.getAll(User.class);
        if (stored != null) {
            for (BaseModel model : stored) {
                User user = (User) model;
                Long contactId = contacts.containsKey(user.getLocalContactId())
                        ? user.getLocalContactId() : byNumber.get(user.getCountryCode() + user.getPhone());
                if (Boolean.TRUE.equals(user.getIsActive()) && contactId != null) {
                    result.add(user);
                    matched.add(contactId);
                }
            }
        }

        for (Map.Entry<Long, String[]> contact : contacts.entrySet()) {
            if (!matched.contains(contact.getKey())) {
                result.add(inactiveUser(contact.getKey(), contact.getValue()[0], contact.getValue()[1]));
            }
        }
        allContacts = result;
    }

    public static synchronized List<User> getAllContacts() {
        if (allContacts == null) {
            refreshAllContacts();
        }
        return new ArrayList<>(allContacts);
    }

    /**
     * Contact id to {name, first number}, in name order.
     */
    private static Map<Long, String[]> readDeviceContacts() {
        Map<Long, String[]> contacts = new LinkedHashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
        Cursor cursor = TorsaraApplication.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return contacts;
        }
        while (cursor.moveToNext()) {
            long contactId = cursor.getLong(0);
            String number = cursor.isNull(3) ? cursor.getString(2) : cursor.getString(3);
            if (!contacts.containsKey(contactId) && number != null && !number.isEmpty()) {
                contacts.put(contactId, new String[]{cursor.getString(1), number});
            }
        }
        cursor.close();
        return contacts;
    }

    /**
     * The number is split the way the server gives users: country code and national digits. A
     * number without a country prefix is read in the SIM's country.
     */
    private static User inactiveUser(long contactId, String name, String number) {
        User user = new User();
        user.setId(0L);
        user.setIsActive(false);
        user.setLocalContactId(contactId);
        user.setServerName(name);
        String[] split = split(number);
        user.setCountryCode(split[0]);
        user.setPhone(split[1]);
        return user;
    }

    /** {country code, national digits}; a number that can't be parsed gives {null, its digits}. */
    private static String[] split(String number) {
        try {
            TelephonyManager tm = (TelephonyManager) TorsaraApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String region = tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso().toUpperCase(Locale.US);
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, region);
            return new String[]{String.valueOf(parsed.getCountryCode()), String.valueOf(parsed.getNationalNumber())};
        } catch (NumberParseException e) {
            return new String[]{null, number.replaceAll("[^0-9]", "")};
        }
    }
}
