/*
 * Callback that saves a list of meet groups: for each member it copies the non-null
 * cached-to-history flag from the stored user with the same id, saves the member, and then saves
 * the group. If QuickBlox is active afterwards, the activity is added as chat listener and an
 * InitChatRunnable is posted on the handler to start chat setup.
 */
package torsara.com.torsara.ui.activities;

import android.os.Handler;

import java.util.ArrayList;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;

class MeetGroupsSaveAction implements TAction<ArrayList<MeetGroup>> {
	final MapNavigationActivity activity;
	final Handler handler;

	MeetGroupsSaveAction (MapNavigationActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void execute(ArrayList<MeetGroup> result) {
		for (final MeetGroup meetGroup : result) {
			for (final User user : meetGroup.getMembers()) {
				final User userCached = (User) ORM.getById(User.class, user.getId());
				if (userCached != null && userCached.isCachedToHistory() != null) {
					user.setIsCachedToHistory(userCached.isCachedToHistory());
				}

				user.save();
			}

			meetGroup.save();
		}

		if (QuickBloxManager.getInstance().isActive()) {
			QuickBloxManager.getInstance().addChatListener(activity);
			handler.post(new InitChatRunnable(this));
		}
	}
}
