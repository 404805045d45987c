package com.zalnevex.ratemyapp.listeners;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalnevex.ratemyapp.PreferencesManager;
import com.zalnevex.ratemyapp.actions.Action;

/**
 * Click handler for the rating dialog. Positive runs the supplied action, negative calls
 * disableAlert, and neutral resets the first-launch timestamp.
 */
public class RatingRequestListener implements DialogInterface.OnClickListener {

	private Action action;
	private PreferencesManager preferencesManager;
	
	/**
	 * @param action   The action to be executed when the user accept to rate the app
	 * @param context  the application context
	 */
	public RatingRequestListener(Action action, Context context) {
		// Both arguments are required. A null one fails here at construction rather than later,
		// when a button is clicked.
		if(action == null || context == null) {
			throw new IllegalArgumentException();
		} else {
			this.action = action;
			this.preferencesManager = PreferencesManager.buildFromContext(context);
		}
	}
	
	/* 
	 * This class is responsible for actually perform the actions selected from 
	 * the user. It just check which button was pressed and perform the corresponding 
	 * action
	 */
	@Override
	public void onClick(DialogInterface clickedDialog, int clickedButton) {
		
		/* A single switch case which either receive the action or 
		 * performs the default actions defined
		 */
		switch(clickedButton) {
		case Dialog.BUTTON_POSITIVE: 
			action.execute();
			break;
		// Any button value other than these three cases does nothing, and the dialog is still
		// dismissed below.
		case Dialog.BUTTON_NEGATIVE:
			preferencesManager.disableAlert();
			break;
		case Dialog.BUTTON_NEUTRAL:
			preferencesManager.resetFirstLaunchTimestamp();
			break;
		}
		
		//Dismiss the dialog that was previously shown
		clickedDialog.dismiss();
	}

}
