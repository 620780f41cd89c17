/*
 * Updates the signed-in user's name and profile picture on the server. request first uploads a
 * local image through AWSManager. It then posts whichever of the returned URL and the name are
 * non-empty, always together with the device token. Finally it replaces UserManager's current user
 * with the server's reply. Everything runs inside the Runnable passed to execute and needs a
 * current user; without one, onFail gets "error".
 */
package torsara.com.torsara.framework.serverapi.user;

import android.content.Context;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.AWSManager;
import torsara.com.torsara.framework.managers.AmazonException;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.parsers.UserParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class UserUpdate extends AbstractServerApiConnector
{

    public UserUpdate(Context context)
    {
        super(context);
    }

    public synchronized void request(final String name, final String imagePath, final Action onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null)
                {
                    String amazonUrl = "";
                    ParamBuilder params = new ParamBuilder();

                    if (imagePath != null && !imagePath.isEmpty())
                    {
                        try
                        {
                            // The upload happens before the post. If it throws AmazonException,
                            // onFail gets an empty message and the profile request is never sent.
                            amazonUrl = new AWSManager().uploadPic(imagePath, AWSManager.PicType.PROFILE_PIC);
                        } catch (AmazonException e)
                        {
                            onFail.execute("");
                            return;
                        }
                    }

                    // A null or empty URL leaves image_path out of the request, whether no image
                    // was given or the upload returned none.
                    if (amazonUrl != null && !amazonUrl.isEmpty())
                    {
                        params.addText("image_path", amazonUrl);
                    }

                    if (name != null && !name.isEmpty())
                    {
                        params.addText("name", name);
                    }

                    // The device token is added on every call, even when neither name nor image
                    // changed.
                    params.addText("device_token", UserManager.getInstance().getDeviceToken());

                    RemoteResponseString remoteResponseString = performHTTPPost("/users/" + UserManager.getInstance().getCurrentUser().getId() + "/", params);

                    if (remoteResponseString.isSuccess())
                    {
                        // The response body is taken as the updated user, so UserManager holds the
                        // server's version before onSuccess runs.
                        UserManager.getInstance().setCurrentUser(new UserParser().parseToSingle(remoteResponseString.getMessage()));

                        onSuccess.execute();
                    } else
                    {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else
                {
                    onFail.execute("error");
                }
            }
        });
    }
}
