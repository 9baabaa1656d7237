/*
 * Receives activity-recognition results as an IntentService, keeps the most confident detected
 * activity as a text label and a 0–5 confidence in static fields, then tells the UI to refresh
 * through a local broadcast and runs the "onActivity" script hook. checkActivity marks the user as
 * moving when the label and confidence meet NotificationService's target, optionally turning
 * Bluetooth on. check_TIMEOUT_onMovement reports the movement status and can end movement after a
 * timeout in minutes, optionally turning Bluetooth off.
 */
package com.telbevio.notify;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;
import java.util.List;

public class ServiceActivityRecognized extends IntentService {
	private static final String TAG = "NOTIFY";
	/**
	 * Shared static results; activityConfidence holds the scaled 0–5 value once a result is
	 * handled.
	 */
	public static String activityStatus="UNKNOW";
	public static int activityConfidence;
	public static int activityID=-1;

	// constructor
	public ServiceActivityRecognized() {
	    super("ServiceActivityRecognized");
	}

	// constructor
	public ServiceActivityRecognized(String name) {
	    super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (ActivityRecognitionResult.hasResult(intent)) {
	        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
	        List<DetectedActivity> activities = result.getProbableActivities();
	        handleDetectedActivities(activities);
	    }
	}

	// handle activity
	private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
		String actname;
		// Reset before each result. A start of -1 lets the first activity win, and the strict >
		// below keeps the earlier one on ties.
		activityStatus="UNKNOW";
		activityConfidence=-1;
	    for (DetectedActivity activity : probableActivities) {
	        switch( activity.getType() ) {
	            case DetectedActivity.IN_VEHICLE:
	            {
	                NotificationService.appendLog("handleDetectedActivities::In Vehicle: " + activity.getConfidence());
	                actname="ONCAR";
	                break;
	            }
	            case DetectedActivity.ON_BICYCLE:
	            {
	                NotificationService.appendLog("handleDetectedActivities:On Bicycle: " + activity.getConfidence());
	                actname="ONBIKE";
	                break;
	            }
	            // ON_FOOT and WALKING both map to ONWALK, so either one matches an ONWALK target.
	            case DetectedActivity.ON_FOOT:
	            {
	                NotificationService.appendLog("handleDetectedActivities:On Foot: " + activity.getConfidence());
	                actname="ONWALK";
	                break;
	            }
	            case DetectedActivity.STILL:
	            {
	                NotificationService.appendLog("handleDetectedActivities:Still: " + activity.getConfidence());
	                actname="STILL";
	                break;
	            }
	            case DetectedActivity.UNKNOWN:
	            {
	                NotificationService.appendLog("handleDetectedActivities:Unknown: " + activity.getConfidence());
	                actname="UNKNOW";
	                break;
	            }

	            case DetectedActivity.WALKING:
	            {
	                NotificationService.appendLog("handleDetectedActivities:Walking: " + activity.getConfidence());
	                actname="ONWALK";
	                break;
	            }

	            case DetectedActivity.RUNNING:
	            {
	                NotificationService.appendLog("handleDetectedActivities:Running: " + activity.getConfidence());
	                actname="ONRUN";
	                break;
	            }

	            default:
	            {
	                NotificationService.appendLog("handleDetectedActivities:Unknown: " + activity.getConfidence());
	                actname="UNKNOW";
	                break;
	            }
	        }

	        // activityID isn't reset above, so an empty list leaves the old type while the label
	        // becomes UNKNOW and the scaled confidence 0 ((-1+5)/20).
	        if (activity.getConfidence()>activityConfidence) {
	        	activityStatus=actname;
	        	activityConfidence=activity.getConfidence();
				activityID=activity.getType();
			}
	        NotificationService.appendLog("ServiceActivityRecognized::actname:"+actname+", conf:"+activity.getConfidence());
	    }

	    // Rounds 0–100 into 0–5: 72 gives 77/20 = 3, 14 gives 0, 15 gives 1, 100 gives 5.
	    activityConfidence=(activityConfidence+5)/20;
	    NotificationService.lastactivitytime= new Date().getTime();

	    // Local broadcast tagged "refreshoptions" on the "Msg" action, so in-app listeners update
	    // their display.
	    Intent intent = new Intent("Msg");
		intent.putExtra("type", "refreshoptions");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

	    checkActivity();
		NotificationService.RunJavaScript(getApplicationContext(),"onActivity", null);
	}

	// check updated activityID
	public static void checkActivity() {
		// Only sets movement on and refreshes the last active time; clearing it is left to
		// check_TIMEOUT_onMovement. Bluetooth is enabled only if it is off.
		if (NotificationService.activityID.equals(activityStatus) && activityConfidence>=NotificationService.activityConfidence)	{
			NotificationService.isInMovement=true;
			NotificationService.lastactivityACTIVEtime=new Date().getTime();
			if(NotificationService.enable_bluetooth_on_movement) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.enable();
			}
		}
	}

	// check timeout on activity
	public static String check_TIMEOUT_onMovement(int updateState) {
		// Returns INACTIVE when not moving, ACTIVE while the target still matches, TIMEOUT once
		// timeoutonmove minutes (e.g. 5 gives 300000 ms) have passed since the last active time,
		// else CHKTMO with the elapsed seconds. Only updateState 0 applies the timeout.
		if (!NotificationService.isInMovement)
			return "[INACTIVE]";

		if (NotificationService.activityID.equals(activityStatus) && activityConfidence>=NotificationService.activityConfidence) {
			return "[ACTIVE]";
		}
		// check move
		long now=new Date().getTime();

		if ((now-NotificationService.lastactivityACTIVEtime)>=NotificationService.timeoutonmove*60*1000) {
			// timeout reached
			if (updateState==0) {
				NotificationService.isInMovement = false;
				if (NotificationService.disable_bluetooth_on_timeout) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
		                mBluetoothAdapter.disable();
				}
			}
			return "[TIMEOUT]";
		}
		else {
			return "[CHKTMO: "+(now-NotificationService.lastactivityACTIVEtime)/1000+"s]";
		}
	}
}
