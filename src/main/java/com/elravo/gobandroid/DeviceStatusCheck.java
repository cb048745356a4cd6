/*
 * Keeps four static flags that other code sets through the action methods and reads back through
 * the getters; nothing here ever clears a flag once it is true. userStatus and userSign also take
 * Unity's current activity and post an alert to its UI thread. The alert's only button calls
 * finishAffinity, which closes every activity in the task.
 */
package com.elravo.gobandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elravo.gobandroid.plugins.gob.R;
import com.unity3d.player.UnityPlayer;

public class DeviceStatusCheck {
	private static boolean _branchUserDetected = false;
	private static boolean _adviceSimulatorDetected = false;

	private static boolean _userStatus = false;
	private static boolean _userSign = false;

	public static boolean getBranchUserStatus(){
		return _branchUserDetected;
	}

	public static boolean getAdviceSimulatorStatus(){
		return _adviceSimulatorDetected;
	}

	public static void branchUserAction() {
		_branchUserDetected = true;
	}

	public static void adviceSimulatorAction() {
		_adviceSimulatorDetected = true;
	}

	public static boolean getUserStatus(){
		return _userStatus;
	}

	public static boolean getUserSign(){
		return _userSign;
	}

	public static void userStatus(){
		_userStatus = true;
		// The flag is set before this lookup, so with no current activity the getter still reports
		// true even though no dialog appears.
		Activity currentActivity = UnityPlayer.currentActivity;
		userStatusDialog(currentActivity);
	}

	public static void userSign(){
		_userSign = true;
		Activity currentActivity = UnityPlayer.currentActivity;
		userSignDialog(currentActivity);
	}

	public static void userStatusDialog(final Activity activity){
		if (activity == null ) return;
		
		// AlertDialog must be built and shown on the UI thread. runOnUiThread runs the block at
		// once when already there and posts it otherwise.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.game_message)
					       .setCancelable(false)
					       .setTitle(R.string.title);

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        activity.finishAffinity();
					    }
					});
					
					AlertDialog alert = builder.create();
					alert.show();
		    }
		});
		
	}

	/**
	 * Same flow as userStatusDialog, differing only in the message resource.
	 */
	public static void userSignDialog(final Activity activity) {
		if (activity == null ) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.sign_message)
						.setCancelable(false)
						.setTitle(R.string.title);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.finishAffinity();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

	}
}
