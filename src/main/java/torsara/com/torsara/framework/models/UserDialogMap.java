/*
 * Pairs a User with a QuickBlox chat dialog; both are set in the constructor and only read
 * afterwards.
 */
package torsara.com.torsara.framework.models;

import com.quickblox.chat.model.QBDialog;

public class UserDialogMap {

	private User user;

	private QBDialog dialog;

	public UserDialogMap (User user, QBDialog dialog){
		
		this.user = user;
		this.dialog = dialog;
	}

	public User getUser() {
		
		return user;
	}

	public QBDialog getDialog() {
		
		return dialog;
	}
}
