/*
 * On a boot-completed broadcast, sets an alarm that sends a broadcast to AlarmReceiver at once;
 * any other action is only logged.
 */
package com.telbevio.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBootReceiver extends BroadcastReceiver
{
  	private static String TAG = "NOTIFY";

  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
		try {
	    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    					NotificationService.appendLog(
    							"REBOOT: restart NotificationService");
						NotificationService.appendLog("MyBootReceiver::onReceive:StartAlarmReceiver()");
						Intent alarmintent = new Intent(context, AlarmReceiver.class);		    	
						// Request code 0 and flags 0 give one PendingIntent per context for this
						// intent.
						PendingIntent alarmpendingintent = PendingIntent.getBroadcast(context, 0, alarmintent, 0);
						AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						// A trigger time of 0 is in the past, so AlarmManager delivers the alarm
						// as soon as it can.
						manager.set(AlarmManager.RTC_WAKEUP, 0, alarmpendingintent);
    			
			} else {
				NotificationService.appendLog("REBOOT: NO REBOOT ACTION");
			} 
		} catch(Exception e) {
	        // Failures go only to logcat, not to the NotificationService log.
	        Log.d(TAG, "MyBootReceiver::onReceive:ERROR:"+e.getMessage());
		}
	}	
}
