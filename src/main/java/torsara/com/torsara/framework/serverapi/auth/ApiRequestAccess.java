/*
 * Runs the phone sign-in flow against the server. request asks for a code to be sent to a phone,
 * and login exchanges phone and code for the current user and an in-app token. test posts the
 * current user's xmpp id. Each call runs on a background task and ends in exactly one of its two
 * callbacks.
 */
package torsara.com.torsara.framework.serverapi.auth;

import android.content.Context;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.parsers.UserParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestAccess extends AbstractServerApiConnector {
    /**
     * Kept so login can pass it to the analytics event.
     */
    private Context context;

    public ApiRequestAccess(Context context) {
        super(context);
        this.context=context;
    }

    public synchronized void request(final String phone, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Only the phone number is sent. The server's reply body is passed to onFail on
                // failure and ignored on success.
                ParamBuilder params = new ParamBuilder().addText("phone", phone);
                RemoteResponseString remoteResponseString = performHTTPPost("/request_access", params);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute();
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    public synchronized void login(final String phone, final String code, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // On success the same response body is parsed twice: once into the user and once
                // for the token.
                ParamBuilder params = new ParamBuilder().addText("phone", phone).addText("phone_code", code);
                RemoteResponseString remoteResponseString = performHTTPPost("/login", params);
                if (remoteResponseString.isSuccess()) {
                    //receives user on success
                    UserManager.getInstance().setCurrentUser(new UserParser().parseToSingle(remoteResponseString.getMessage()));
                    // The analytics event is sent only after a successful login, before the token
                    // is stored.
                    GoogleAnalyticsManager.send(context,"Enter phone", "Signup","Enter_phone_Input_phone_number");
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        UserManager.getInstance().setInAppToken(jo.getString("in_app_token"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // onSuccess still runs when in_app_token is missing or unreadable; the
                    // JSONException is only logged.
                    onSuccess.execute();

                } else {
                	// The fallback message "error" is used when the body is empty, is not JSON, or
                	// has no non-null "error" field.
                	String msg = "error";
                	if(remoteResponseString != null && remoteResponseString.getMessage() != null && !remoteResponseString.getMessage().isEmpty()){
                		try {
                			JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                			if(jo.has("error") && !jo.isNull("error")){
                				msg = jo.getString("error");
                			}
                		} catch (JSONException e) {
                			e.printStackTrace();
                		}
                	}
                	onFail.execute(msg);
                }
            }
        });
    }

    public synchronized void test(final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // This reads the current user, so it depends on a user having already been set, as
                // login does.
                ParamBuilder params = new ParamBuilder().addInt("xmpp_id",
                        UserManager.getInstance().getCurrentUser().getXmppId());
                RemoteResponseString remoteResponseString = performHTTPPost("test", params);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute();
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

}
