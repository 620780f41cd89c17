/*
 * Callback for a string result that ignores the value; the activity reference it stores is never
 * read here.
 */
package torsara.com.torsara.ui.activities;

import torsara.com.torsara.common.interfaces.TAction;

class EmptyStringAction implements TAction<String> {
	final MapNavigationActivity activity;
	EmptyStringAction (MapNavigationActivity activity) {
		this.activity = activity;
	}

	@Override public void execute(String result) {}
}
