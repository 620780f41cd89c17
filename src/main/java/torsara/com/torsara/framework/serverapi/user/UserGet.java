/*
 * Fetches user records from the server inside the Runnable handed to execute and passes results to
 * callbacks. getMe loads the signed-in user and stores it in UserManager before reporting success.
 * getUser parses any user by id and passes it straight to its callback without storing it. On
 * failure, both pass the response message to onFail.
 */
package torsara.com.torsara.framework.serverapi.user;

import android.content.Context;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.parsers.UserParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class UserGet extends AbstractServerApiConnector
{

    public UserGet(Context context)
    {
        super(context);
    }

    public synchronized void getMe(final Action onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                ParamBuilder params = new ParamBuilder();

                RemoteResponseString remoteResponseString = performHTTPGet("/users/me/", params);

                if (remoteResponseString.isSuccess())
                {
                    // The current user is replaced before onSuccess runs, so the callback already
                    // sees the new value.
                    UserManager.getInstance().setCurrentUser(new UserParser().parseToSingle(remoteResponseString.getMessage()));

                    onSuccess.execute();
                } else
                {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    public synchronized void getUser(final long id, final TAction<User> onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                ParamBuilder params = new ParamBuilder();

                // The id goes directly into the path, for example 42 gives /users/42/.
                RemoteResponseString remoteResponseString = performHTTPGet("/users/" + id + "/", params);

                if (remoteResponseString.isSuccess())
                {
                    // The parsed user goes only to the callback; nothing is cached or saved here.
                    onSuccess.execute(new UserParser().parseToSingle(remoteResponseString.getMessage()));
                } else
                {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
