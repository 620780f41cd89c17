/*
 * Creates or updates a group on the server with a POST. Both paths build the same form through
 * getParamsForGroup, which may first upload the group picture and can cancel the request by
 * returning null. create posts to /groups/ and update posts to /groups/{id}/. The work runs on a
 * background task and ends in onSuccess or onFail.
 */
package torsara.com.torsara.framework.serverapi.group;

import android.content.Context;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.AWSManager;
import torsara.com.torsara.framework.managers.AmazonException;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.parsers.GroupParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class GroupPost extends AbstractServerApiConnector {

    public GroupPost(Context context) {
        super(context);
    }

    public synchronized void create(final MeetGroup group, final String imageUrl, final TAction<MeetGroup> onSuccess,
                                    final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A null result means onFail has already been called, so the task just stops.
                ParamBuilder params = getParamsForGroup(group, imageUrl, onFail);
                if (params == null) {
                    return;
                }
                RemoteResponseString remoteResponseString = performHTTPPost("/groups/", params);
                if (remoteResponseString.isSuccess()) {
                    //receives the created group on success
                    MeetGroup group = new GroupParser().parseToSingle(remoteResponseString.getMessage());
                    // Only create saves the returned group locally before calling back; update
                    // does not. A body that doesn't parse gives onSuccess null, as update does.
                    if (group != null) {
                        group.save();
                    }
                    onSuccess.execute(group);
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    /**
     * Builds the name, member and image fields. The image upload happens here, synchronously, on
     * the calling worker thread.
     */
    private ParamBuilder getParamsForGroup(MeetGroup group, String imageUrl, TAction<String> onFail) {
        ParamBuilder params = new ParamBuilder();
        params.addText("name", group.getName());

        String csvUsers = "";
        String csvPhones = "";

        // Active members with a non-zero id go into csv_users, and inactive members with a phone
        // number go into csv_phones. Any other member is dropped. Example: active ids 4 and 9 plus
        // an inactive member with phone "555" give ",4,9" and ",555".
        for (User user : group.getMembers()) {
            if (user.getIsActive() && user.getId() != 0)
                csvUsers += "," + user.getId();
            else if (!user.getIsActive() && user.getPhone() != null && !user.getPhone().isEmpty())
                csvPhones += "," + user.getPhone();
        }

        // substring(1) strips the leading comma, so ",4,9" becomes "4,9". An empty list omits the
        // key entirely.
        if (!csvUsers.isEmpty())
            params.addText("csv_users", csvUsers.substring(1));
        if (!csvPhones.isEmpty())
            params.addText("csv_phones", csvPhones.substring(1));

        String amazonUrl = "";
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try{
                amazonUrl = new AWSManager().uploadPic(imageUrl, AWSManager.PicType.GROUP_PIC);
            }
            catch(AmazonException e){
                // A failed upload calls onFail with an empty message and returns no params, so
                // no request is sent.
                onFail.execute("");
                return null;
            }
        }
        // image_path is sent only when an upload happened and returned a non-empty URL, so a group
        // posted without an image leaves that field out.
        if (amazonUrl != null && !amazonUrl.isEmpty()) {
            params.addText("image_path", amazonUrl);
        }
        return params;
    }

    public synchronized void update(final MeetGroup group, final String imageUrl, final TAction<MeetGroup> onSuccess,
                                    final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = getParamsForGroup(group, imageUrl, onFail);
                if (params == null) {
                    return;
                }
                // The group's current id selects the record to update.
                RemoteResponseString remoteResponseString = performHTTPPost("/groups/" + group.getId() + "/", params);
                if (remoteResponseString.isSuccess()) {
                    // The parsed group is passed back as is and is not saved locally.
                    onSuccess.execute(new GroupParser().parseToSingle(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
