/*
 * Uploads the device's contact phone numbers for the signed-in user and stores each matching user
 * the server returns. getAll joins the map's phone keys into one comma-separated parameter and
 * posts it to the current user's contacts endpoint, inside the Runnable given to execute. It then
 * parses the JSON array, merges each user with its ORM-cached copy and saves it. The map serves
 * twice: its keys are sent, and its values are looked up by the phone echoed in each result to set
 * the local contact id.
 */
package torsara.com.torsara.framework.serverapi.user;

import android.content.Context;

import java.util.HashMap;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.parsers.SafeParser;
import torsara.com.torsara.framework.parsers.UserParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsGetAll extends AbstractServerApiConnector
{

    public ContactsGetAll(Context context)
    {
        super(context);
    }

    /**
     * The map goes from phone number to local contact id. A null or empty map sends the request
     * with no csv_phones parameter. A non-empty map whose keys are all null or empty reports
     * success at once and posts nothing.
     */
    public synchronized void getAll(final HashMap<String, Long> phonesWithIds, final Action onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                ParamBuilder params = new ParamBuilder();

                if (phonesWithIds != null && phonesWithIds.size() != 0)
                {
                    String result = "";

                    for (String key : phonesWithIds.keySet())
                    {
                        if (key != null && !key.isEmpty())
                        {
                            // Each key gets a leading comma, so keys 555 and 777 build ",555,777",
                            // and the substring(1) below trims it to "555,777". Key order follows
                            // the HashMap and is unspecified.
                            result = result + "," + key;
                        }
                    }

                    if (result.isEmpty())
                    {
                        onSuccess.execute();
                        return;
                    }

                    result = result.substring(1);
                    params.addText("csv_phones", result);
                }

                RemoteResponseString remoteResponseString = performHTTPPost("/users/" + UserManager.getInstance().getCurrentUser().getId() + "/contacts/", params);

                if (remoteResponseString.isSuccess())
                {
                    try
                    {
                        JSONArray ja = new JSONArray(remoteResponseString.getMessage());

                        for (int i = 0; i < ja.length(); i++)
                        {
                            JSONObject joUser = (JSONObject) ja.get(i);
                            User user = new UserParser().parseToSingle(joUser);

                            // The server copy lacks the local history flag, so it is carried over
                            // from the cached row before save overwrites that row.
                            User cachedUser = (User) ORM.getById(User.class, user.getId());
                            if (cachedUser != null && cachedUser.isCachedToHistory() != null)
                            {
                                user.setIsCachedToHistory(cachedUser.isCachedToHistory());
                            }

                            String sendPhone = new SafeParser().safeParseString(joUser, "sent_phone_number");

                            // A phone missing from the map, or a null map, leaves the local
                            // contact id null.
                            user.setLocalContactId(phonesWithIds != null ? phonesWithIds.get(sendPhone) : null);

                            user.save();
                        }

                        onSuccess.execute();
                    } catch (JSONException e)
                    {
                        // Users saved before the parse error stay saved even though onFail runs.
                        e.printStackTrace();
                        onFail.execute("error");
                    }
                } else
                {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
