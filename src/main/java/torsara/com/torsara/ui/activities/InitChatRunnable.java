/*
 * Runnable posted by MeetGroupsSaveAction that, when run, starts QuickBlox chat setup using the
 * handler held by that action.
 */
package torsara.com.torsara.ui.activities;

import torsara.com.torsara.framework.managers.QuickBloxManager;

class InitChatRunnable implements Runnable {
	final MeetGroupsSaveAction action;

	InitChatRunnable (MeetGroupsSaveAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		QuickBloxManager.getInstance().initChatSystem(action.handler);
	}
}
