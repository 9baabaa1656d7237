/*
 * Runs a user script in the Rhino JavaScript engine on an AsyncTask worker thread, and offers a
 * large set of static methods that the script calls through the FNR alias. Before execute is
 * called, setContext must store the application Context and the current notification message,
 * because nearly every bridge method needs one or both. The bridge methods read and write static
 * state held in NotificationService, TTSService and ServiceActivityRecognized, and most setters
 * also persist the new value through the stored preferences. goRobot evaluates the script, turns
 * any failure into rhinoError and posts that text as a toast on the main thread, while
 * printInDebugWindow collects timestamped lines in rhinoDebugMessages during a run.
 */
package com.telbevio.notify;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// AsyncTask<Params, Progress, Result>  - params: generico nel thread lanciato, progress: nel metodo di aggiornamento, result in post
// in doinbackground metodo che esegue il task, in post il risultato
public class RhinoMachine extends AsyncTask<String, Void, String> {
    /**
     * Log tag shared by every Log.d call in this class, so all script and bridge activity can be
     * filtered together.
     */
    static String TAG = "NOTIFY";
	/**
	 * Cleared at the start of each goRobot run and grown by printInDebugWindow, so after a run it
	 * holds only that run's debug lines.
	 */
	static String rhinoDebugMessages = "";
    /**
     * Rhino context entered in doInBackground and used by goRobot; it is static so goRobot can
     * reach it without a parameter, and it must be exited on the same thread that entered it.
     */
    static org.mozilla.javascript.Context rhino;
	/**
	 * Starts true and is set to false by doInBackground once goRobot has returned, whatever the
	 * outcome of the script.
	 */
	static boolean running = true;
	static String rhinoError = "";
    /**
     * Application context given to setContext; bridge methods use it for preferences, system
     * services, resources, toasts and starting activities, so it must be set before any script
     * runs or those calls fail with a NullPointerException.
     */
    static Context mycontext;
    /**
     * Message the script treats as the current one; getCurrentMessage returns it, and the
     * current-message getters and setters throw a RuntimeException when it is null.
     */
    static NotificationService.MsgInfo curmsg;

    /**
     * parametri[0] is the script text and parametri[1] a language label that goRobot only logs;
     * with fewer than two parameters the array access throws before any script runs. The result is
     * always null, so callers read the outcome from rhinoError and rhinoDebugMessages.
     */
    @Override
    protected String doInBackground(String... parametri) {
        Log.d(TAG,"RhinoMachine::doInBackground()");

        // Binds a Rhino context to this worker thread; the matching exit is in the finally block
        // of goRobot, so goRobot must be called only after this line.
        rhino = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode, which
        // the Android runtime cannot load from generated classes.
        rhino.setOptimizationLevel(-1);
        goRobot(parametri[0], parametri[1]);
        running = false;
        return null;
    }

    /**
     * Although written through this, both fields are static, so the values are shared by every
     * instance and by all static bridge methods; a later call on any instance replaces them for a
     * script that is still running.
     */
    public void setContext(Context applicationcontext, NotificationService.MsgInfo curmsg_) {
        this.mycontext = applicationcontext;
        this.curmsg = curmsg_;
    }

    /**
     * Evaluates the script in a fresh scope, records success or the rewritten error in rhinoError,
     * always exits the Rhino context, and on error posts a long toast on the main thread.
     */
    void goRobot(String programmacomandi, String linguaggio) {
        Log.d(TAG,"RhinoMachine::goRobot("+linguaggio+")");

        String srhinoDefine = "var FNR = Packages.com.telbevio.notify.RhinoMachine; ";
        programmacomandi = srhinoDefine + programmacomandi;

		try {
			// A new standard-objects scope per run means globals defined by one script do not leak
			// into the next run.
			ScriptableObject scope = rhino.initStandardObjects();
			// Both buffers are reset before evaluation so the finally block can tell, from an
			// empty rhinoError, that no catch branch ran.
			rhinoError = "";
			rhinoDebugMessages = "";
			rhino.evaluateString(scope, programmacomandi, "JavaScript",1, null);

		} catch (RhinoException e) {
			NotificationService.appendLog("RhinoMachine::goRobot():ERROR:"+e.getMessage());
			rhinoError = "ERROR: "+e.getMessage();
			// replaceAll takes a regular expression; the unescaped dots match any character, which
			// still matches the literal class name, so "com.telbevio.notify.RhinoMachine.setDelay"
			// becomes "FNR.setDelay".
			rhinoError = rhinoError.replaceAll("com.telbevio.notify.RhinoMachine","FNR");
			rhinoError = rhinoError.replaceAll("JavaScript#","@Line ");
		} catch (Throwable e) {
			NotificationService.appendLog("RhinoMachine::goRobot():ERRORT:"+e.getMessage());
			rhinoError = "ERROR: "+e.getMessage();
			rhinoError = rhinoError.replaceAll("com.telbevio.notify.RhinoMachine","FNR");
			rhinoError = rhinoError.replaceAll("JavaScript#","@Line ");
		}
		finally {
			// Runs on success and on failure alike; an empty value here can only mean no catch
			// branch ran, so it is marked as a successful run.
			if( rhinoError.equals("")) { rhinoError = "EXEC OK"; }
			// Releases the context entered in doInBackground; it sits in finally so the
			// thread-bound context is released even when evaluation throws.
			rhino.exit();
		}

		// Because the finally block has already turned an empty value into "EXEC OK", this
		// condition is true only when one of the catch branches stored an error.
		if( !(rhinoError.equals("") || rhinoError.equals("EXEC OK")) ) {
			// Toasts must be shown from the main thread while goRobot runs on the AsyncTask
			// worker, so the toast is posted to a Handler on the main looper; the runnable reads
			// the static rhinoError when it runs, not when it is posted.
			Handler handler = new Handler(mycontext.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mycontext, rhinoError , Toast.LENGTH_LONG).show();
				}
			});
		}
	}

    /**
     * Updates the in-memory flag first and then persists it under the key "benabled"; most setters
     * below follow the same order of setting a static field and then saving it.
     */
    public static void enable(boolean enabled) {
        Log.d(TAG,"RhinoMachine::enable("+enabled+")");
        NotificationService.benabled = enabled;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"benabled",NotificationService.benabled);
    }

    public static boolean isEnabled() {
        boolean bisenabled = NotificationService.benabled;
        Log.d(TAG,"RhinoMachine::isEnabled()="+bisenabled);
        return bisenabled;
    }

    /**
     * True only when sleep mode is switched on and the current time falls inside the sleep window;
     * isSleepTime below reports the window regardless of the mode switch.
     */
    public static boolean isSleeping() {
        boolean bsleeping =  (NotificationService.bsleep_mode && NotificationService.isSleepTime());
        Log.d(TAG,"RhinoMachine::isSleeping()="+bsleeping);
        return bsleeping;
    }

    public static boolean isSleepTime() {
        boolean bsleeptime = NotificationService.isSleepTime();
        Log.d(TAG,"RhinoMachine::isSleepTime()="+bsleeptime);
        return bsleeptime;
    }


    /**
     * Counts as muted only when the current sound media is MUTE and anti-silent mode is off; with
     * anti-silent mode on this returns false even in MUTE.
     */
    public static boolean isMuted() {
        boolean bmuted = (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.MUTE && !NotificationService.banti_silent_mode);
        Log.d(TAG,"RhinoMachine::isMuted()="+bmuted);
        return bmuted;
    }

    /**
     * Maps a percentage onto the chosen stream's own volume scale and, when that stream is the one
     * used for notifications, also records and persists the percentage.
     */
    public static void setStreamVolume(String streamname, int percentage) {
        Log.d(TAG,"RhinoMachine::setStreamVolume("+streamname+","+percentage+")");

        int volumestreamsetup = 0;

        AudioManager audioManager = (AudioManager) mycontext.getSystemService(Context.AUDIO_SERVICE);
        // The range and AudioManager checks run before the stream name is examined, so a bad
        // percentage is reported even when the stream name is also wrong; 0 and 100 are both
        // accepted.
        if( percentage < 0 || percentage > 100 || audioManager == null) {throw new RuntimeException("FNR.setStreamVolume(), audio problems or volume must be in range 0-100"); }
        if( streamname.equals("RING") ) volumestreamsetup = AudioManager.STREAM_RING;
        else if( streamname.equals("MUSIC") ) volumestreamsetup = AudioManager.STREAM_MUSIC;
        else if( streamname.equals("ALARM") ) volumestreamsetup = AudioManager.STREAM_ALARM;
        else if( streamname.equals("NOTIFICATION") ) volumestreamsetup = AudioManager.STREAM_NOTIFICATION;
        else throw new RuntimeException("FNR.setStreamVolume(), not recognized audio stream, check syntax!");

        // Multiplication happens before the integer division: 50 percent of a maximum index of 15
        // gives 750 / 100 = 7, whereas dividing first would give 0. The flags value 0 sets the
        // volume without showing a system volume panel.
        audioManager.setStreamVolume(volumestreamsetup, percentage * audioManager.getStreamMaxVolume(volumestreamsetup)/100 , 0);
        // Only when the adjusted stream equals TTSService.NotificationAudio is the value saved,
        // and it is saved as the percentage, not the stream index, under the key "volume".
        if( volumestreamsetup == TTSService.NotificationAudio) {
            NotificationService.volumeNotif = percentage;
            NotificationService.storedPreferences.setPreferenceLongVariable(mycontext, "volume", NotificationService.volumeNotif);
        }
    }

    /**
     * Accepts exactly RING, MUSIC, ALARM or NOTIFICATION; any other text throws before the field
     * is changed or persisted. The stored value is the AudioManager stream constant itself.
     */
    public static void setNotificationStream(String stream) {
        Log.d(TAG,"RhinoMachine::setNotificationStream("+stream+")");

        if( stream.equals("RING") )  TTSService.NotificationAudio = AudioManager.STREAM_RING;
        else if( stream.equals("MUSIC") )  TTSService.NotificationAudio = AudioManager.STREAM_MUSIC;
        else if( stream.equals("ALARM") )  TTSService.NotificationAudio = AudioManager.STREAM_ALARM;
        else if( stream.equals("NOTIFICATION") ) TTSService.NotificationAudio = AudioManager.STREAM_NOTIFICATION;
        else throw new RuntimeException("FNR.setNotificationStream(), not recognized audio stream, check syntax!");

        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext, "NotificationAudio", TTSService.NotificationAudio);
    }

    /**
     * Reverses the mapping in setNotificationStream and returns an empty string when the stored
     * constant is none of the four accepted streams.
     */
    public static String getNotificationStream() {
        String stream = "";
        if( TTSService.NotificationAudio == AudioManager.STREAM_RING )  stream = "RING";
        else if( TTSService.NotificationAudio == AudioManager.STREAM_MUSIC ) stream = "MUSIC";
        else if( TTSService.NotificationAudio == AudioManager.STREAM_ALARM ) stream = "ALARM";
        else if( TTSService.NotificationAudio == AudioManager.STREAM_NOTIFICATION ) stream = "NOTIFICATION";
        Log.d(TAG,"RhinoMachine::getNotificationStream()=" + stream);
        return stream;
    }

    /**
     * The flag is stored inverted: the script speaks of managing volumes while NotificationService
     * keeps "do not change", so passing true stores false.
     */
    public static void setManageVolumesOnNotification(boolean managevolumes_mode) {
        Log.d(TAG,"RhinoMachine::setManageVolumesOnNotification("+managevolumes_mode+")");

        NotificationService.bdonotchangevolumeNotification = !managevolumes_mode;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bdonotchangevolumeNotification",NotificationService.bdonotchangevolumeNotification);
    }

    public static boolean getManageVolumesOnNotification() {
        boolean managevolumes_mode = !NotificationService.bdonotchangevolumeNotification;
        Log.d(TAG,"RhinoMachine::getManageVolumesOnNotification("+managevolumes_mode+")");
        return managevolumes_mode;
    }

    /**
     * Maps LOWER to 0, AUDIOFOCUS to 1 and STOP to 2; an unknown mode throws before anything is
     * changed or persisted.
     */
    public static void setManageVolumesMode(String managevolumes_mode) {
        Log.d(TAG,"RhinoMachine::setManageVolumesMode("+managevolumes_mode+")");

        if( managevolumes_mode.equals("LOWER") ) NotificationService.changeVolumeMethod = 0;
        else if( managevolumes_mode.equals("AUDIOFOCUS") ) NotificationService.changeVolumeMethod = 1;
        else if( managevolumes_mode.equals("STOP") ) NotificationService.changeVolumeMethod = 2;
        else throw new RuntimeException("FNR.setManageVolumesMode(), not recognized audio mode, check syntax!");

        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext, "changeVolumeMethod", NotificationService.changeVolumeMethod);
    }

    /**
     * Reverses the mapping of setManageVolumesMode and yields an empty string for any value other
     * than 0, 1 or 2.
     */
    public static String getManageVolumesMode() {
        String managevolumes_mode = "";
        if( NotificationService.changeVolumeMethod == 0 ) managevolumes_mode = "LOWER";
        else if( NotificationService.changeVolumeMethod == 1 ) managevolumes_mode = "AUDIOFOCUS";
        else if( NotificationService.changeVolumeMethod == 2 ) managevolumes_mode = "STOP";
        Log.d(TAG,"RhinoMachine::setManageVolumesMode()="+managevolumes_mode);
        return managevolumes_mode;
    }

    /**
     * The delay is stored unchecked in milliseconds, so negative or very large values reach
     * NotificationService as given.
     */
    public static void setDelay(int delay_ms) {
        Log.d(TAG,"RhinoMachine::setDelay("+delay_ms+")");

        NotificationService.delayVocalizationTime = delay_ms;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"delayVocalizationTime",NotificationService.delayVocalizationTime);
    }

    public static int getDelay() {
        int delay_ms = NotificationService.delayVocalizationTime;
        Log.d(TAG,"RhinoMachine::getDelay()="+delay_ms);
        return delay_ms;
    }

    public static void enableWarningTone(boolean warningtone_mode) {
        Log.d(TAG,"RhinoMachine::enableWarningTone("+warningtone_mode+")");
        NotificationService.bwarningsound = warningtone_mode;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bwarningsound",NotificationService.bwarningsound);
    }

    public static boolean getEnableWarningTone() {
        boolean warningtone_mode = NotificationService.bwarningsound;
        Log.d(TAG,"RhinoMachine::getEnableWarningTone()="+warningtone_mode);
        return warningtone_mode;
    }

    /**
     * Any string is accepted and stored as the chosen warning tone; no list of valid tones is
     * checked here.
     */
    public static void setWarningTone(String warning_mode) {
        Log.d(TAG,"RhinoMachine::setWarningTone("+warning_mode+")");
        NotificationService.chosenAdvicetone = warning_mode;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"chosenAdvicetone",NotificationService.chosenAdvicetone);
    }

    public static String getWarningTone() {
        String warning_mode = NotificationService.chosenAdvicetone;
        Log.d(TAG,"RhinoMachine::getWarningTone()="+warning_mode);
        return warning_mode;
    }

    /**
     * Reads the same field as getWarningTone, so both calls always return the same value.
     */
    public static String getWarningType() {
        String tonetype = NotificationService.chosenAdvicetone;
        Log.d(TAG,"RhinoMachine::getWarningTone()="+tonetype);
        return tonetype;
    }


    /**
     * Persists under "bshake_mode"; only the flag changes here, and whatever watches for shaking
     * reads it from NotificationService.
     */
    public static void setMuteByShake(boolean bshake_mode) {
        Log.d(TAG,"RhinoMachine::setMuteByShake("+bshake_mode+")");

        NotificationService.bshake_mode = bshake_mode;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bshake_mode",NotificationService.bshake_mode);
    }

    public static boolean getMuteByShake() {
        boolean bmutebyshake = NotificationService.bshake_mode;
        Log.d(TAG,"RhinoMachine::getMuteByShake()="+bmutebyshake);
        return bmutebyshake;
    }

    public static void setMuteByHeadsetButton(boolean bheadset_mode) {
        Log.d(TAG,"RhinoMachine::setMuteByHeadsetButton("+bheadset_mode+")");

        NotificationService.bheadset_mode = bheadset_mode;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bheadset_mode",NotificationService.bheadset_mode);
    }

    public static boolean getMuteByHeadsetButton() {
        boolean bheadset_mode = NotificationService.bheadset_mode;
        Log.d(TAG,"RhinoMachine::getMuteByHeadsetButton()="+bheadset_mode);
        return bheadset_mode;
    }

    /**
     * Unlike most setters there is no matching getter; scripts read the combined effect through
     * isSleeping.
     */
    public static void setSleepMode(boolean bsleep_mode) {
        Log.d(TAG,"RhinoMachine::setSleepMode("+bsleep_mode+")");
        NotificationService.bsleep_mode = bsleep_mode;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bsleep_mode",NotificationService.bsleep_mode);
    }

    /**
     * Delegates to savePreferencesToFile with mode 0; the boolean result only chooses which
     * localized text is shown, followed by the path, in a short toast.
     */
    public static void saveCurrentConfiguration(String path_filename) {
        Log.d(TAG,"RhinoMachine::saveCurrentConfiguration("+path_filename+")");

        boolean bOK = StoredPreferences.savePreferencesToFile(mycontext, path_filename, 0);

        if( bOK ) {
            printOnToast(
                    mycontext.getResources().getString(R.string.settings_file_saved_text) + " " + path_filename);
        }
        else  {
            printOnToast(
                    mycontext.getResources().getString(R.string.error_saving_settings_file_text) + " " + path_filename);
        }
    }

    /**
     * Any exception from loading is caught and logged so a bad file does not end the script; a
     * false result shows the no-settings warning with the path.
     */
    public static void loadConfiguration(String path_filename) {
        Log.d(TAG,"RhinoMachine::loadConfiguration("+path_filename+")");

        try {
            boolean bOK = StoredPreferences.loadPreferencesFromFile(mycontext, path_filename, 0);

            if (bOK) {
                printOnToast(
                        mycontext.getResources().getString(R.string.settings_file_restored_text) + " " + path_filename);
            } else {
                printOnToast(
                        mycontext.getResources().getString(R.string.no_settings_file_warning_text) + " " + path_filename);
            }
        } catch (Exception e) {
            NotificationService.appendLog("RhinoMachine::loadConfiguration:ERROR:" + e.getMessage());
        }
    }

    /**
     * Stores the flag through the config-preference variant, clears currentconfigfilename, saves
     * the preferences under the name "CALENDAR" with mode 1, and writes a START CALENDAR or STOP
     * CALENDAR log entry, in that order.
     */
    public static void enableCalendar(boolean benable) {
        Log.d(TAG,"RhinoMachine::enableCalendar("+benable+")");

        NotificationService.bConfigurationCalendar = benable;
        NotificationService.storedPreferences.setConfigPreferenceBooleanVariable(mycontext, "bConfigurationCalendar", NotificationService.bConfigurationCalendar);

        NotificationService.currentconfigfilename = "";

        StoredPreferences.savePreferencesToFile(mycontext, "CALENDAR", 1);
        StoredPreferences.writeLogData(mycontext, "CALENDARCONFIG", NotificationService.bConfigurationCalendar ? "START CALENDAR" : "STOP CALENDAR");
    }


	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, in which case this reports
	 * false instead of throwing.
	 */
	public static boolean isBluetoothEnabled() {
        boolean bisenabled = false;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            bisenabled = mBluetoothAdapter.isEnabled();
        }

        Log.d(TAG,"RhinoMachine::isBluetoothEnabled(): "+bisenabled);
        return bisenabled;
    }

    /**
     * Returns silently when there is no adapter. enable and disable only start the change on
     * Android, so isBluetoothEnabled called right afterwards may still report the old state.
     */
    public static void activateBluetooth(boolean benable) {
        Log.d(TAG,"RhinoMachine::activateBletooth("+benable+")");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return;

        if( benable ) mBluetoothAdapter.enable();
        else mBluetoothAdapter.disable();
    }

    /**
     * Changes only the first device whose name matches exactly; later duplicates keep their value,
     * and an unknown name changes nothing but the JSON update still runs.
     */
    public static void setAutoenableDeviceOnBT(boolean benable, String device_name) {
        Log.d(TAG,"RhinoMachine::setAutoenableDeviceOnBT("+benable+", "+device_name+")");

        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.name.equals(device_name) ) { btdevice.enabled = benable; break; }
        }
        NotificationService.updateBluetoothDeviceInJson(mycontext);
    }

    /**
     * Joins the names of enabled devices in list order with ", ", adding the separator only once
     * the list is non-empty; with devices A enabled, B disabled and C enabled the result is "A,
     * C", and "" when none qualify.
     */
    public static String getAutoenableDevicesOnBT() {
        String deviceslist = "";
        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.enabled ) deviceslist += (((deviceslist.equals("")) ? "" : ", ") + btdevice.name );
        }

        Log.d(TAG,"RhinoMachine::getAutoenableDevicesOnBT("+deviceslist+")");
        return deviceslist;
    }

    /**
     * Same search as setAutoenableDeviceOnBT, but it sets onlyphonemode on the first device with a
     * matching name.
     */
    public static void setEmulatedDeviceOnBT(boolean benable, String device_name) {
        Log.d(TAG,"RhinoMachine::setEmulatedDeviceOnBT("+benable+", "+device_name+")");

        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.name.equals(device_name) ) { btdevice.onlyphonemode = benable; break; }
        }
        NotificationService.updateBluetoothDeviceInJson(mycontext);
    }

    /**
     * Lists a device only when it is both enabled and in only-phone mode, so a device flagged
     * onlyphonemode but not enabled is left out.
     */
    public static String getEmulatedDevicesOnBT() {
        String deviceslist = "";
        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.enabled && btdevice.onlyphonemode ) deviceslist += (((deviceslist.equals("")) ? "" : ", ") + btdevice.name );
        }

        Log.d(TAG,"RhinoMachine::getEmulatedDevicesOnBT("+deviceslist+")");
        return deviceslist;
    }

    /**
     * Same search as the other device setters, but it sets the noaudiocapability flag on the first
     * matching name.
     */
    public static void setNoAudioDeviceOnBT(boolean benable, String device_name) {
        Log.d(TAG,"RhinoMachine::setNoAudioDeviceOnBT("+benable+", "+device_name+")");

        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.name.equals(device_name) ) { btdevice.noaudiocapability = benable; break; }
        }
        NotificationService.updateBluetoothDeviceInJson(mycontext);
    }

    /**
     * As in getEmulatedDevicesOnBT, a device must be enabled as well as flagged to be listed.
     */
    public static String getNoAudioDevicesOnBT() {
        String deviceslist = "";
        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.enabled && btdevice.noaudiocapability ) deviceslist += (((deviceslist.equals("")) ? "" : ", ") + btdevice.name );
        }

        Log.d(TAG,"RhinoMachine::getNoAudioDevicesOnBT("+deviceslist+")");
        return deviceslist;
    }

	/**
	 * The name "*" matches any connected device, otherwise the name must match exactly; the loop
	 * stops at the first connected match, and an empty device list gives false.
	 */
	public static boolean isDeviceConnectedOnBT(String device_name) {
        boolean isConnected = false;

        for( int i = 0 ; i < NotificationService.bluetoothConnectableDevices.size(); i++ ) {
            NotificationService.BCONNECT btdevice = NotificationService.bluetoothConnectableDevices.get(i);
            if( btdevice.connected && (device_name.equals("*") || btdevice.name.equals(device_name)) ) {
                isConnected = true;
                break;
            }
        }

        Log.d(TAG,"RhinoMachine::isDeviceConnectedOnBT("+device_name+"):"+isConnected);
        return isConnected;
    }

    /**
     * Reports false when the audio service is unavailable, otherwise whatever AudioManager says
     * about a wired headset.
     */
    public static boolean isJackConnected() {
        boolean isjackconnected = false;

        AudioManager audioManager = (AudioManager) mycontext.getSystemService(Context.AUDIO_SERVICE);
        if( audioManager != null && audioManager.isWiredHeadsetOn() ) {
            isjackconnected = true;
        }

        Log.d(TAG,"RhinoMachine::isJackConnected():"+isjackconnected);
        return isjackconnected;
    }


    /**
     * The preference key "bconnectandstart_mode" differs in case from the field name, so code
     * reading it back must use this exact key.
     */
    public static void setAutoenableOnBT(boolean bconnectandstart) {
        Log.d(TAG,"RhinoMachine::setAutoenableOnBT("+bconnectandstart+")");

        NotificationService.bConnectAndStart_mode = bconnectandstart;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bconnectandstart_mode",NotificationService.bConnectAndStart_mode);
    }

    public static boolean getAutoenableOnBT() {
        boolean autoenableonBT = NotificationService.bConnectAndStart_mode;
        Log.d(TAG,"RhinoMachine::getAutoenableOnBT()="+autoenableonBT);
        return autoenableonBT;
    }

    /**
     * Persists under "bAutoenableoncharge_mode"; the flag itself is acted on wherever
     * NotificationService checks charging.
     */
    public static void setAutoenableOnCharge(boolean bautoenableoncharge) {
        Log.d(TAG,"RhinoMachine::setAutoenableOnCharge("+bautoenableoncharge+")");

        NotificationService.bAutoenableoncharge_mode = bautoenableoncharge;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bAutoenableoncharge_mode",NotificationService.bAutoenableoncharge_mode);
    }

    public static boolean getAutoenableOnCharge() {
        boolean autoenableonCharge = NotificationService.bAutoenableoncharge_mode;
        Log.d(TAG,"RhinoMachine::getAutoenableOnCharge()="+autoenableonCharge);
        return autoenableonCharge;
    }

    /**
     * Stored in bcheck_if_locked, so the script's screen-off option and that NotificationService
     * flag are the same setting.
     */
    public static void setAutoenableOnScreenOff(boolean bscreenoffenable) {
        Log.d(TAG,"RhinoMachine::setAutoenableOnScreenOff("+bscreenoffenable+")");

        NotificationService.bcheck_if_locked = bscreenoffenable;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bcheck_if_locked",NotificationService.bcheck_if_locked);
    }

    public static boolean getAutoenableOnScreenOff() {
        boolean autoenableonScreenOff = NotificationService.bcheck_if_locked;
        Log.d(TAG,"RhinoMachine::getAutoenableOnScreenOff()="+autoenableonScreenOff);
        return autoenableonScreenOff;
    }

    public static void enableCallWarning(boolean benablewarningcall) {
        Log.d(TAG,"RhinoMachine::enableCallWarning("+benablewarningcall+")");

        NotificationService.bwarning_if_phone_call = benablewarningcall;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bwarning_if_phone_call",NotificationService.bwarning_if_phone_call);
    }

    public static boolean isEnabledCallWarning() {
        boolean callwarning = NotificationService.bwarning_if_phone_call;
        Log.d(TAG,"RhinoMachine::isEnabledCallWarning()="+callwarning);
        return callwarning;
    }

    /**
     * The text is stored as given, as the format used for the phone call warning, without checking
     * its placeholders.
     */
    public static void setCallWarningText(String callwarningtext) {
        Log.d(TAG,"RhinoMachine::setCallWarningText("+callwarningtext+")");

        NotificationService.message_format_phone_call = callwarningtext;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"message_format_phone_call",NotificationService.message_format_phone_call);
    }


    public static void enableBatteryWarning(boolean benablewarningbattery) {
        Log.d(TAG,"RhinoMachine::enableBatteryWarning("+benablewarningbattery+")");

        NotificationService.bwarning_if_battery_low = benablewarningbattery;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bwarning_if_battery_low",NotificationService.bwarning_if_battery_low);
    }

    public static boolean isEnabledBatteryWarning() {
        boolean batterywarning = NotificationService.bwarning_if_battery_low;
        Log.d(TAG,"RhinoMachine::isEnabledBatteryWarning()="+batterywarning);
        return batterywarning;
    }

    /**
     * No range check is done, so values outside 0 to 100 are stored as given.
     */
    public static void setBatteryLowWarningThreshold(int warninglimitbatt) {
        Log.d(TAG,"RhinoMachine::setBatteryLowWarningThreshold("+warninglimitbatt+")");

        NotificationService.batteria_soglia = warninglimitbatt;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"batteria_soglia",NotificationService.batteria_soglia);
    }

    public static void setBatteryLowWarningText(String batterywarningtext) {
        Log.d(TAG,"RhinoMachine::setBatteryLowWarningText("+batterywarningtext+")");

        NotificationService.message_format_battery_status = batterywarningtext;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"message_format_battery_status",NotificationService.message_format_battery_status);
    }


    /**
     * Stored independently of the low threshold; nothing here keeps the high threshold above the
     * low one.
     */
    public static void setBatteryHighWarningThreshold(int warninglimitbatt) {
        Log.d(TAG,"RhinoMachine::setBatteryHighWarningThreshold("+warninglimitbatt+")");

        NotificationService.batteria_soglia_high = warninglimitbatt;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"batteria_soglia_high",NotificationService.batteria_soglia_high);
    }

    public static void setBatteryHighWarningText(String batterywarningtext) {
        Log.d(TAG,"RhinoMachine::setBatteryHighWarningText("+batterywarningtext+")");

        NotificationService.message_format_battery_status_high = batterywarningtext;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"message_format_battery_status_high",NotificationService.message_format_battery_status_high);
    }



    public static void enableTimeWarning(boolean benable) {
        Log.d(TAG,"RhinoMachine::enableTimeWarning("+benable+")");

        NotificationService.bwarning_orario = benable;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bwarning_orario",NotificationService.bwarning_orario);
    }

    public static boolean isEnabledTimeWarning() {
        boolean timewarning = NotificationService.bwarning_orario;
        Log.d(TAG,"RhinoMachine::isEnabledTimeWarning()="+timewarning);
        return timewarning;
    }

    /**
     * intervalUnit is in minutes and is stored in milliseconds, so 15 becomes 900000; above 35791
     * minutes the int product overflows. Only hourFormat equal to 24 selects the 24-hour format,
     * and any other value, such as 12 or 0, selects 12-hour.
     */
    public static void setTimeWarning(int intervalUnit, int hourFormat) {
        Log.d(TAG,"RhinoMachine::setTimeWarning("+intervalUnit+","+hourFormat+")");

        NotificationService.warning_orario_interval = intervalUnit * 60000;
        NotificationService.bTimeFormat24H = (hourFormat==24);

        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"warning_orario_interval",NotificationService.warning_orario_interval);
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bTimeFormat24H",NotificationService.bTimeFormat24H);
    }

    /**
     * The time signal text is stored unchanged under "message_time_signal".
     */
    public static void setTimeWarningText(String timewarningtext) {
        Log.d(TAG,"RhinoMachine::setTimeWarningText("+timewarningtext+")");

        NotificationService.message_time_signal = timewarningtext;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"message_time_signal",NotificationService.message_time_signal);
    }

    /**
     * The count is stored unchecked, so zero or negative values reach NotificationService as
     * given.
     */
    public static void setNotificationRepetitions(int repeatmessage) {
        Log.d(TAG,"RhinoMachine::setNotificationRepetitions("+repeatmessage+")");

        NotificationService.number_repeats_notification = repeatmessage;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"number_repeats_notification",NotificationService.number_repeats_notification);
    }

    public static int getNotificationRepetitions() {
        int repeatmessage = NotificationService.number_repeats_notification;
        Log.d(TAG,"RhinoMachine::getNotificationRepetitions()="+repeatmessage);
        return repeatmessage;
    }


    /**
     * The argument is written straight into bdonotrepeat, so passing true turns on the suppression
     * of repeated messages.
     */
    public static void enableDoNotRepeatMessages(boolean brepeatmessages) {
        Log.d(TAG,"RhinoMachine::enableDoNotRepeatMessages("+brepeatmessages+")");

        NotificationService.bdonotrepeat = brepeatmessages;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bdonotrepeat",NotificationService.bdonotrepeat);
    }

    public static boolean isEnabledDoNotRepeatMessages() {
        boolean repeatmessages = NotificationService.bdonotrepeat;
        Log.d(TAG,"RhinoMachine::isEnabledDoNotRepeatMessages()="+repeatmessages);
        return repeatmessages;
    }


    /**
     * Persists under "bConfirmRead"; isEnabledReadConfirmation reads the same static field back.
     */
    public static void enableReadConfirmation(boolean enabledReadConfirm) {
        Log.d(TAG,"RhinoMachine::enableReadConfirmation("+enabledReadConfirm+")");

        NotificationService.bConfirmRead = enabledReadConfirm;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bConfirmRead",NotificationService.bConfirmRead);
    }

    public static boolean isEnabledReadConfirmation() {
        boolean readConfirmation = NotificationService.bConfirmRead;
        Log.d(TAG,"RhinoMachine::isEnabledReadConfirmation()="+readConfirmation);
        return readConfirmation;
    }



    /**
     * Persists under "bDirectReply"; replyToCurrentMessage does not consult this flag itself.
     */
    public static void enableDirectReply(boolean benable) {
        Log.d(TAG,"RhinoMachine::enableDirectReply("+benable+")");

        NotificationService.bDirectReply = benable;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bDirectReply",NotificationService.bDirectReply);
    }

    public static boolean isEnabledDirectReply() {
        boolean directReply = NotificationService.bDirectReply;
        Log.d(TAG,"RhinoMachine::isEnabledDirectReply()="+directReply);
        return directReply;
    }


    /**
     * The flag is stored in bVocalCommandMode and persisted under that same name.
     */
    public static void enableVocalCommand(boolean bgoogle) {
        Log.d(TAG,"RhinoMachine::enableVocalCommand("+bgoogle+")");

        NotificationService.bVocalCommandMode = bgoogle;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bVocalCommandMode",NotificationService.bVocalCommandMode);
    }

    public static boolean isEnabledVocalCommand() {
        boolean vocalcommand = NotificationService.bVocalCommandMode;
        Log.d(TAG,"RhinoMachine::isEnabledVocalCommand()="+vocalcommand);
        return vocalcommand;
    }


    public static void enableAutomaticPhoneCallReply(boolean replytocall) {
        Log.d(TAG,"RhinoMachine::enableAutomaticPhoneCallReply("+replytocall+")");

        NotificationService.bAutoReplyToCall = replytocall;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bAutoReplyToCall",NotificationService.bAutoReplyToCall);
    }

    public static boolean isEnabledAutomaticPhoneCallReply() {
        boolean replytocall = NotificationService.bAutoReplyToCall;
        Log.d(TAG,"RhinoMachine::isEnabledAutomaticPhoneCallReply()="+replytocall);
        return replytocall;
    }


    /**
     * Persists under "bprivate_mode"; only the flag changes here.
     */
    public static void enablePrivateMode(boolean bprivate) {
        Log.d(TAG,"RhinoMachine::enablePrivateMode("+bprivate+")");

        NotificationService.bprivate_mode = bprivate;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bprivate_mode",NotificationService.bprivate_mode);
    }

    public static boolean isEnabledPrivateMode() {
        boolean privatemode = NotificationService.bprivate_mode;
        Log.d(TAG,"RhinoMachine::isEnabledPrivateMode()="+privatemode);
        return privatemode;
    }


    /**
     * Takes an int rather than a boolean and stores it unchanged in nOnly_short_messages.
     */
    public static void enableShortenedMessagesMode(int shortenedmessages) {
        Log.d(TAG,"RhinoMachine::enableShortenedMessagesMode("+shortenedmessages+")");

        NotificationService.nOnly_short_messages = shortenedmessages;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"nOnly_short_messages",NotificationService.nOnly_short_messages);
    }

    public static int getEnabledShortenedMessagesMode() {
        int shortenedmessages = NotificationService.nOnly_short_messages;
        Log.d(TAG,"RhinoMachine::getEnabledShortenedMessagesMode()="+shortenedmessages);
        return shortenedmessages;
    }



    /**
     * Turning this on also changes isMuted, which then reports false even when the sound media is
     * MUTE.
     */
    public static void enableAntiSilente(boolean banti_silente) {
        Log.d(TAG,"RhinoMachine::enableAntiSilente("+banti_silente+")");

        NotificationService.banti_silent_mode = banti_silente;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"banti_silent_mode",NotificationService.banti_silent_mode);
    }

    public static boolean isEnabledAntiSilente() {
        boolean anti_silentmode = NotificationService.banti_silent_mode;
        Log.d(TAG,"RhinoMachine::enableAntiSilente()="+anti_silentmode);
        return anti_silentmode;
    }

    /**
     * Persists under "benqueue_when_muted"; the queueing itself is done by NotificationService.
     */
    public static void enableEnqueueWhenMuted(boolean benable) {
        Log.d(TAG,"RhinoMachine::enableEnqueueWhenMuted("+benable+")");

        NotificationService.benqueue_when_muted = benable;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"benqueue_when_muted",NotificationService.benqueue_when_muted);
    }

    public static boolean isEnabledEnqueueWhenMuted() {
        boolean enqueue_when_muted = NotificationService.benqueue_when_muted;
        Log.d(TAG,"RhinoMachine::isEnabledEnqueueWhenMuted()="+enqueue_when_muted);
        return enqueue_when_muted;
    }


    /**
     * The flag lives in bAccodaDuranteTelefonata and is persisted under that same key.
     */
    public static void enableEnqueueWhenCalling(boolean benable) {
        Log.d(TAG,"RhinoMachine::enableEnqueueWhenCalling("+benable+")");

        NotificationService.bAccodaDuranteTelefonata = benable;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bAccodaDuranteTelefonata",NotificationService.bAccodaDuranteTelefonata);
    }

    public static boolean isEnabledEnqueueWhenCalling() {
        boolean enqueue_when_calling = NotificationService.bAccodaDuranteTelefonata;
        Log.d(TAG,"RhinoMachine::enableEnqueueWhenCalling()="+enqueue_when_calling);
        return enqueue_when_calling;
    }



    /**
     * The int is stored unchanged in milliToWaitToConcatenate and persisted under that key.
     */
    public static void enableConcatenateMode(int concatenatemode) {
        Log.d(TAG,"RhinoMachine::enableConcatenateMode("+concatenatemode+")");

        NotificationService.milliToWaitToConcatenate = concatenatemode;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"milliToWaitToConcatenate",NotificationService.milliToWaitToConcatenate);
    }

    public static int getEnabledConcatenateMode() {
        int concatenatemode = NotificationService.milliToWaitToConcatenate;
        Log.d(TAG,"RhinoMachine::getEnabledConcatenateMode()="+concatenatemode);
        return concatenatemode;
    }



    /**
     * Persists under "bWhatsappGroups"; isEnabledWhatsappGroups reads the same field.
     */
    public static void enableWhatsappGroups(boolean bwagroups) {
        Log.d(TAG,"RhinoMachine::enableWhatsappGroups("+bwagroups+")");

        NotificationService.bWhatsappGroups = bwagroups;
        NotificationService.storedPreferences.setPreferenceBooleanVariable(mycontext,"bWhatsappGroups",NotificationService.bWhatsappGroups);
    }

    public static boolean isEnabledWhatsappGroups() {
        boolean whatsapp_groups = NotificationService.bWhatsappGroups;
        Log.d(TAG,"RhinoMachine::isEnabledWhatsappGroups()="+whatsapp_groups);
        return whatsapp_groups;
    }


    /**
     * The int mode is stored unchanged in modeWAvocal; no set of valid values is checked here.
     */
    public static void enableVocalMessages(int wavocal) {
        Log.d(TAG,"RhinoMachine::enableVocalMessages("+wavocal+")");

        NotificationService.modeWAvocal = wavocal;
        NotificationService.storedPreferences.setPreferenceIntVariable(mycontext,"modeWAvocal",NotificationService.modeWAvocal);
    }

    public static int getEnabledVocalMessages() {
        int wavocal = NotificationService.modeWAvocal;
        Log.d(TAG,"RhinoMachine::getEnabledVocalMessages()="+wavocal);
        return wavocal;
    }


    /**
     * The field is TTSService.ttsLanguageCode but the preference key is "choosenLanguageCode", so
     * reading it back must use that spelling.
     */
    public static void setLanguage(String languagecode) {
        Log.d(TAG,"RhinoMachine::setLanguage("+languagecode+")");

        TTSService.ttsLanguageCode = languagecode;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"choosenLanguageCode",TTSService.ttsLanguageCode);
    }

    public static String getLanguage() {
        Log.d(TAG,"RhinoMachine::getLanguage()="+TTSService.ttsLanguageCode);
        return TTSService.ttsLanguageCode;
    }


    /**
     * Any engine name is stored as given; nothing here checks that such an engine is installed.
     */
    public static void setTTSEngine(String enginename) {
        Log.d(TAG,"RhinoMachine::setTTSEngine("+enginename+")");

        NotificationService.engineTTS = enginename;
        NotificationService.storedPreferences.setPreferenceStringVariable(mycontext,"engineTTS",NotificationService.engineTTS);
    }

    public static String getTTSEngine() {
        Log.d(TAG,"RhinoMachine::getTTSEngine()="+NotificationService.engineTTS);
        return NotificationService.engineTTS;
    }


    /**
     * Throws when no current message was given to setContext; through goRobot the exception ends
     * the script and shows as an error toast.
     */
    public static String getCurrentMessagePackage() {
        NotificationService.MsgInfo msg = getCurrentMessage();

        if( msg == null ) throw new RuntimeException("FNR.getCurrentMessagePackage(), NO current message");
        String pkgname = msg.pkgname;
        Log.d(TAG,"RhinoMachine::getCurrentMessagePackage()="+pkgname);
        return pkgname;
    }


    public static String getCurrentMessageTitle() {
        NotificationService.MsgInfo msg = getCurrentMessage();

        if( msg == null ) throw new RuntimeException("FNR.getCurrentMessageTitle(), NO current message");
        String title   = msg.title;
        Log.d(TAG,"RhinoMachine::getCurrentMessageTitle()="+title);
        return title;
    }

    public static String getCurrentMessageObject() {
        NotificationService.MsgInfo msg = getCurrentMessage();

        if( msg == null ) throw new RuntimeException("FNR.getCurrentMessageObject(), NO current message");
        String object   = msg.object;
        Log.d(TAG,"RhinoMachine::getCurrentMessageObject()="+object);
        return object;
    }

    public static String getCurrentMessageText() {
        NotificationService.MsgInfo msg = getCurrentMessage();

        if( msg == null ) throw new RuntimeException("FNR.getCurrentMessageText(), NO current message");
        String text   = msg.text;
        Log.d(TAG,"RhinoMachine::getCurrentMessageText()="+text);
        return text;
    }

    /**
     * Overwrites the three text fields and then rebuilds the derived header, content and
     * vocalization strings, so those stay consistent with the new text. The fields must be set
     * first because placeVariableBlocksInMessage receives the updated message.
     */
    public static void setCurrentMessage(String title, String object, String text)
    {
        NotificationService.MsgInfo currentmessage = getCurrentMessage();
        if( currentmessage == null ) throw new RuntimeException("FNR.setCurrentMessage(), NO current message");

        currentmessage.title = title;
        currentmessage.object = object;
        currentmessage.text = text;

        // Per-package templates are stored under the package name plus ".HDR", ".CNT" or ".VOC",
        // for example "pkg.a.HDR"; when none is stored, the generic text from resources is used.
        String hdr = NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, currentmessage.pkgname + ".HDR", mycontext.getResources().getString(R.string.message_generic_header));
        String msg = NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, currentmessage.pkgname + ".CNT", mycontext.getResources().getString(R.string.message_generic_content));
        String voc = NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, currentmessage.pkgname + ".VOC", mycontext.getResources().getString(R.string.message_generic_vocalization));

        // The last argument is 0 for the header, 1 for the content and 2 for the vocalization
        // text, matching the three templates read above.
        currentmessage.header = NotificationService.placeVariableBlocksInMessage(mycontext, currentmessage, hdr, 0);
        currentmessage.content = NotificationService.placeVariableBlocksInMessage(mycontext, currentmessage, msg, 1);
        currentmessage.vocmsg = NotificationService.placeVariableBlocksInMessage(mycontext, currentmessage, voc, 2);

        Log.d(TAG,"RhinoMachine::setCurrentMessage("+title+", "+object+", "+text+")");
    }


    /**
     * true sets VOCALIZED and false sets NONE; no other vocalization state can be set from a
     * script.
     */
    public static void setCurrentMessageVocalized(boolean vocalized) {
        NotificationService.MsgInfo currentmessage = getCurrentMessage();
        if( currentmessage == null ) throw new RuntimeException("FNR.setCurrentMessageVocalized(), NO current message");

        currentmessage.vocalized = vocalized ? TTSService.VOCSTATE.VOCALIZED : TTSService.VOCSTATE.NONE;
        Log.d(TAG,"RhinoMachine::setCurrentMessageVocalized()="+currentmessage.vocalized);
    }


    /**
     * Builds a new message from script data, stamps it with the current time, fills the derived
     * texts from the package templates, appends it to the history and asks listeners to reload the
     * message list.
     */
    public static void insertNewMessage(String packagename, String title, String object, String text) {
        NotificationService.MsgInfo newmsg = new NotificationService.MsgInfo();

        newmsg.pkgname = packagename;
        newmsg.title = title;
        newmsg.object = object;
        newmsg.text = text;

        // The time is kept in milliseconds and also formatted as day/abbreviated month/year with
        // hours, minutes and seconds in the device's default locale.
        newmsg.notification_when = (new Date()).getTime();
        Date resultdate = new Date(newmsg.notification_when);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault());
        newmsg.swhen = sdf.format(resultdate);
        
        String hdr = NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, newmsg.pkgname + ".HDR", mycontext.getResources().getString(R.string.message_generic_header));
        String msg = NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, newmsg.pkgname + ".CNT", mycontext.getResources().getString(R.string.message_generic_content));
        // An empty package name uses the fixed vocalization template "{TITLE}. {OBJECT}. {TEXT}"
        // instead of a stored one, while header and content still go through the preference lookup
        // with keys ".HDR" and ".CNT".
        String voc = (packagename.equals("")) ? "{TITLE}. {OBJECT}. {TEXT}" : NotificationService.storedPreferences.getPreferenceStringVariable(mycontext, newmsg.pkgname + ".VOC", mycontext.getResources().getString(R.string.message_generic_vocalization));

        newmsg.header = NotificationService.placeVariableBlocksInMessage(mycontext, newmsg, hdr, 0);
        newmsg.content = NotificationService.placeVariableBlocksInMessage(mycontext, newmsg, msg, 1);
        newmsg.vocmsg = NotificationService.placeVariableBlocksInMessage(mycontext, newmsg, voc, 2);

        try {
            // The message is appended and written to the JSON store before trimming; the while
            // loop then drops entries from index 0 until the size is at most MAXHISTNOTIF, so with
            // a limit of N and N+1 entries the oldest one is removed and the newest are kept.
            NotificationService.msgInfoList.add(newmsg);
            NotificationService.addNotificationToJson(mycontext, newmsg);
            while( NotificationService.msgInfoList.size() > NotificationService.MAXHISTNOTIF ) NotificationService.msgInfoList.remove(0);

            // A local "Msg" broadcast with type "reloadallmessages" tells in-app listeners to
            // reload; any exception in this block is only logged, so the script continues.
            Intent intentUpdateList = new Intent("Msg");
            intentUpdateList.putExtra("type", "reloadallmessages");
            LocalBroadcastManager.getInstance(mycontext).sendBroadcast(intentUpdateList);
        } catch (Exception e) {
            Log.d(TAG,"RhinoMachine::insertNewMessage:ERROR:" + e.getMessage());
        }
        Log.d(TAG,"RhinoMachine::insertNewMessage("+packagename+", "+title+", "+object+", "+text+")");
    }

    /**
     * Passes curmsg straight to checkVocalizations, which decides whether and how it is spoken.
     */
    public static void vocalizeCurrentMessage() {
        NotificationService.MsgInfo currentmessage = getCurrentMessage();
        NotificationService.checkVocalizations(mycontext,currentmessage);
        Log.d(TAG,"RhinoMachine::vocalizeCurrentMessage(" + currentmessage + ")");
    }

    /**
     * Marking the message VOCALIZED makes it count as already spoken; it does not remove it from
     * the history.
     */
    public static void skipCurrentMessage() {
        NotificationService.MsgInfo msg = getCurrentMessage();

        if( msg == null ) throw new RuntimeException("FNR.getCurrentMessagePackage(), NO current message");
        msg.vocalized = TTSService.VOCSTATE.VOCALIZED;
        Log.d(TAG,"RhinoMachine::skipCurrentMessage()");
    }


    /**
     * Needs no current message; it stops whatever vocalization NotificationService is playing.
     */
    public static void muteCurrentNotification() {
        NotificationService.stopCurrentVocalization(mycontext);
        Log.d(TAG,"RhinoMachine::muteCurrentNotification()");
    }

    /**
     * Does nothing when there is no current message or it carries no StatusBarNotification, which
     * includes messages made by insertNewMessage since that method never assigns sbn. Otherwise it
     * replies through the remote inputs and action intent found on the original notification.
     */
    public static void replyToCurrentMessage(String message) {
        Log.d(TAG,"RhinoMachine::replyToCurrentMessage("+message+")");

        NotificationService.MsgInfo currentmessage = getCurrentMessage();
        if( currentmessage != null && currentmessage.sbn != null ) {
            NotificationService.NotificationWear nwi = NotificationService.getNotificationWear(currentmessage.sbn);
            NotificationService.reply(mycontext, nwi.RemoteInputs, currentmessage.sbn.getNotification().extras, nwi.actionIntent, message);
        }
    }


    /**
     * Valid indices for the getMessage methods are 0 to this count minus one; index 0 is the
     * oldest entry because insertNewMessage appends and trims from the front.
     */
    public static int getMessagesNumber() {
        int messagesnumber = NotificationService.msgInfoList.size();
        Log.d(TAG,"RhinoMachine::getMessagesNumber()="+messagesnumber);
        return messagesnumber;
    }

    /**
     * An index outside the list makes get throw before the null check, and the exception ends the
     * script as an error; the null check only covers a null element in the list.
     */
    public static String getMessagePackage(int messagenumber) {
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);
        if( msg == null ) throw new RuntimeException("FNR.getMessagePackage(), NO message("+messagenumber+")");
        String pkgname= msg.pkgname;
        Log.d(TAG,"RhinoMachine::getMessagePackage()="+pkgname);
        return pkgname;
    }

    /**
     * Same index rules as getMessagePackage, returning the message title.
     */
    public static String getMessageTitle(int messagenumber) {
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);
        if( msg == null ) throw new RuntimeException("FNR.getCurrentTitle(), NO message("+messagenumber+")");
        String title= msg.title;
        Log.d(TAG,"RhinoMachine::getMessageTitle()="+title);
        return title;
    }

    /**
     * Same index rules as getMessagePackage, returning the message object text.
     */
    public static String getMessageObject(int messagenumber) {
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);
        if( msg == null ) throw new RuntimeException("FNR.getMessageObject(), NO message("+messagenumber+")");
        String object   = msg.object;
        Log.d(TAG,"RhinoMachine::getMessageObject()="+object);
        return object;
    }

    /**
     * Returns the raw text field, not the derived content built from the templates.
     */
    public static String getMessageText(int messagenumber) {
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);
        if( msg == null ) throw new RuntimeException("FNR.getMessageText(), NO message("+messagenumber+")");
        String content   = msg.text;
        Log.d(TAG,"RhinoMachine::getMessageText()="+content);
        return content;
    }

    /**
     * notification_when is milliseconds since the epoch; the initial Date(0) is always replaced or
     * an exception is thrown first.
     */
    public static Date getMessageTime(int messagenumber) {
        Date resultdate = new Date(0);
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);

        if( msg == null ) throw new RuntimeException("FNR.getMessageTime(), NO message("+messagenumber+")");
        resultdate = new Date(msg.notification_when);
        Log.d(TAG,"RhinoMachine::getMessageTime()="+resultdate);
        return resultdate;
    }

    /**
     * Same mapping as setCurrentMessageVocalized, applied to the message at the given index.
     */
    public static void setMessageVocalized(int messagenumber, boolean vocalized) {
        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(messagenumber);

        if(msg == null ) throw new RuntimeException("FNR.setMessageVocalized(), NO message("+messagenumber+")");
        msg.vocalized = vocalized ? TTSService.VOCSTATE.VOCALIZED : TTSService.VOCSTATE.NONE;
        Log.d(TAG,"RhinoMachine::setMessageVocalized()="+msg.vocalized);
    }



    /**
     * Hands the SMS to a separate app found by package name and returns silently when that app is
     * not installed.
     */
    public static void sendSMS(String number, String textmsg) {
        Log.d(TAG,"RhinoMachine::sendSMS("+number+", '"+textmsg+"'");

		Intent smsIntent = mycontext.getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
         if( smsIntent == null ) {
             Log.d(TAG,"RhinoMachine::sendSMS:ERROR: SMS app not available");
             return;
         }
         // Clears the flags set by getLaunchIntentForPackage before the intent is pointed at a
         // specific activity and given its own flags.
         smsIntent.setFlags(0);
         smsIntent.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
		 // NEW_TASK is needed because the start happens from the application context; CLEAR_TOP,
		 // SINGLE_TOP and REORDER_TO_FRONT reuse an existing instance of that activity.
		 smsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 // The command, an empty name, the number and the text travel as string extras under these
		 // keys.
		 smsIntent.putExtra("comando", "SENDSMS");
		 smsIntent.putExtra("nome", "");
		 smsIntent.putExtra("numero", number);
		 smsIntent.putExtra("contenuto", textmsg);
		 mycontext.startActivity(smsIntent);
    }



    public static double getGpsLongitude() {
        Log.d(TAG,"RhinoMachine::getGpsLongitude()");
        double longitude = 0;
        // TODO FNR.getGpsLongitude() - to implement: getting geolocation
        return longitude;
    }

    public static double getGpsLatitude() {
        Log.d(TAG,"RhinoMachine::getGpsLatitude()");
        double latitude = 0;
        // TODO FNR.getGpsLatitude() - to implement: getting geolocation
        return latitude;
    }

    public static double getAverageSpeed() {
        Log.d(TAG,"RhinoMachine::getAverageSpeed()");
        double speed = 0;
        // TODO FNR.getAverageSpeed() - to implement: getting speed
        return speed;
    }

    public static double getGpsAccuracy() {
        Log.d(TAG,"RhinoMachine::getGpsAccuracy()");
        double accuracy = 0;
        // TODO FNR.getGpsAccuracy() - to implement: getting accuracy
        return accuracy;
    }

    /**
     * Returns whatever ServiceActivityRecognized last stored, which may be stale if activity
     * detection is not running.
     */
    public static String getCurrentActivity() {
        Log.d(TAG,"RhinoMachine::getCurrentActivity()="+ServiceActivityRecognized.activityStatus);
        return ServiceActivityRecognized.activityStatus;
    }

    /**
     * Reads the confidence stored with the last recognized activity, under the same staleness rule
     * as getCurrentActivity.
     */
    public static int getCurrentActivityConfidence() {
        Log.d(TAG,"RhinoMachine::getCurrentActivityConfidence()="+ServiceActivityRecognized.activityConfidence);
        return ServiceActivityRecognized.activityConfidence;
    }

    /**
     * Only sends a local "Msg" broadcast with type "startActivityUpdates"; a receiver does the
     * actual work, so the call returns before any updates arrive.
     */
    public static void startActivityDetection() {
        Intent updateActivityUpdate = new Intent("Msg");
        updateActivityUpdate.putExtra("type", "startActivityUpdates");
        LocalBroadcastManager.getInstance(mycontext).sendBroadcast(updateActivityUpdate);
        Log.d(TAG,"RhinoMachine::startActivityDetection()");
    }

    /**
     * The counterpart of startActivityDetection, sending the type "stopActivityUpdates" on the
     * same "Msg" action.
     */
    public static void stopActivityDetection() {
        Intent updateActivityUpdate = new Intent("Msg");
        updateActivityUpdate.putExtra("type", "stopActivityUpdates");
        LocalBroadcastManager.getInstance(mycontext).sendBroadcast(updateActivityUpdate);
        Log.d(TAG,"RhinoMachine::stopActivityDetection()");
    }



    /**
     * Each call adds one line of the form "HH:mm:ss.SSS message", ending in a newline; the buffer
     * is emptied at the start of every goRobot run.
     */
    public static void printInDebugWindow(String dbgmsg) {
        Log.d(TAG,"RhinoMachine::printInDebugWindow("+dbgmsg+")");

        Date currentTime = new Date();
        String datetime  = (new SimpleDateFormat("HH:mm:ss.SSS ", Locale.getDefault())).format(currentTime);
        rhinoDebugMessages += (datetime + dbgmsg + "\n");
    }

    /**
     * Posts to the main looper because scripts run on the worker thread; the parameter is final so
     * the anonymous Runnable can capture it. Script toasts are short, while goRobot's error toasts
     * are long.
     */
    public static void printOnToast(final String string) {
        Log.d(TAG,"RhinoMachine::printOnToast("+string+")");
        Handler handler = new Handler(mycontext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mycontext, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays the sound held in NotificationService.beeperror through playErrorSound.
     */
    public static void beep() {
        Log.d(TAG,"RhinoMachine::beep()");
        NotificationService.playErrorSound(NotificationService.beeperror);
    }

    /**
     * Acts only when the screen is off: it sets bWakeupOntopActivity before bringing
     * TabHostActivity to the front, and NEW_TASK is required because the start comes from a
     * non-activity context.
     */
    public static void switchScreenOn() {
        Log.d(TAG,"RhinoMachine::switchScreenOn()");

        PowerManager powerManager = (PowerManager) mycontext.getSystemService(Context.POWER_SERVICE);
        if( !powerManager.isScreenOn() ) {
            NotificationService.bWakeupOntopActivity = true;
            Intent intent=new Intent(mycontext, TabHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mycontext.startActivity(intent);
        }
    }

    /**
     * Only the upper bound is checked, with a message naming the limit; a negative slot passes the
     * check and fails with ArrayIndexOutOfBoundsException. The slots are static in
     * NotificationService, so values survive between script runs.
     */
    public static void setSharedSlot(int nSlot,String nValue) {
        Log.d(TAG,"RhinoMachine::setSharedSlot("+nSlot+", "+nValue+")");

        if( nSlot >= NotificationService.javaSlots.length ) throw new RuntimeException("FNR.setSharedSlot(...), index must be less than "+NotificationService.javaSlots.length);
        NotificationService.javaSlots[nSlot] = nValue;
    }


    /**
     * Same bound check as setSharedSlot; an unset slot returns whatever the array holds, which may
     * be null.
     */
    public static String getSharedSlot(int nSlot) {
        Log.d(TAG,"RhinoMachine::getSharedSlot("+nSlot+")");

        if( nSlot >= NotificationService.javaSlots.length ) throw new RuntimeException("FNR.getSharedSlot(...), index must be less than "+NotificationService.javaSlots.length);
        String shareddata = NotificationService.javaSlots[nSlot];
        return shareddata;
    }


    /**
     * An unknown package has no launch intent, so this throws and goRobot reports it as a script
     * error; the flags bring an existing task of that app to the front rather than starting a
     * duplicate.
     */
    public static void runApp(String appname) {
        Log.d(TAG,"RhinoMachine::runApp("+appname+")");

        Intent launchIntent = mycontext.getPackageManager().getLaunchIntentForPackage(appname);
        if( launchIntent != null ) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  // portare in testa continuando ad usare app corrente
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            mycontext.startActivity(launchIntent);
        }
        else {
            throw new RuntimeException("FNR.runApp(...), \"" + appname + "\" is not a valid app name");
        }
    }

    /**
     * Wraps the view intent in a chooser titled "Browse with" and starts it from TabHostActivity's
     * context; failures are only logged, so the script carries on.
     */
    public static void runUrl(String url) {
        Log.d(TAG,"RhinoMachine::runUrl("+url+")");

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  // portare in testa continuando ad usare app corrente
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            TabHostActivity.getCustomAppContext().startActivity(Intent.createChooser(i, "Browse with"));
        } catch (Exception e) {
            Log.d(TAG,"RhinoMachine::runUrl:ERROR: " + e.getMessage());
        }
    }

    /**
     * Blocks the thread running the script, which is the AsyncTask worker; an interruption is
     * swallowed and the script continues early.
     */
    public static void sleep(int delay) {
        Log.d(TAG,"RhinoMachine::sleep("+delay+")");

        try { Thread.sleep(delay); } catch (Exception e) { };
    }



    /**
     * Appends one line to a file in the app's external files directory, creating the file when
     * missing, and returns false when any step fails.
     */
    public static boolean writefileappend(String filename, String textline) {
        Log.d(TAG,"RhinoMachine::writefileappend("+filename+", "+textline+")");

        File file;
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // NullPointerException is caught here and the method returns false.
            String mAbsolutePath = mycontext.getExternalFilesDir(null).getAbsolutePath();
            file = new File(mAbsolutePath + "/" + filename);
        } catch (Exception e) {
            Log.d(TAG,"RhinoMachine::writefileappend(ERROR0: "+e.getMessage()+")");

            return false;
        }
        if (!file.exists()) {
            try {
                // createNewFile does not create parent directories, so a filename with a missing
                // subdirectory ends here with false.
                file.createNewFile();
            } catch (IOException e) {
                Log.d(TAG,"RhinoMachine::writefileappend(ERROR1: "+e.getMessage()+")");

                return false;
            }
        }
        try {
            // The true argument opens the FileWriter in append mode, and the inner finally closes
            // the writer even if append or newLine throws.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            try {
                buf.append(textline);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            Log.d(TAG,"RhinoMachine::writefileappend(ERROR2: "+e.getMessage()+")");

            return false;
        }
        return true;
    }

    /**
     * Single access point for curmsg, used by all the current-message methods.
     */
    private static NotificationService.MsgInfo getCurrentMessage() {
        return curmsg;
    }

    /**
     * Evaluates an arithmetic expression in its own Rhino context by defining a JavaScript
     * evaluate function that calls eval, fetching it from the scope and calling it with the
     * expression; the numeric result is only logged. For "2+3*4" it logs 14.0, and a non-numeric
     * result such as "'a'" becomes NaN.
     */
    void calcExpression(String expr) {
        // Function.call takes its JavaScript arguments as an Object array, so the expression is
        // wrapped in a one-element array.
        final Object[] arithmetic = new Object[]{expr};
        org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
        // Interpreted mode is used for the same reason as in doInBackground.
        context.setOptimizationLevel(-1);

        // a script error leaves the result at 0.0
        double result = 0.0;
        try {
            Scriptable scope = context.initStandardObjects();
            context.evaluateString(scope,
                    "function evaluate(arithmetic){ " +
                            " return eval(arithmetic) ;" +
                            "}",
                    "JavaScript", 1, null);
            // The cast relies on the preceding evaluateString having defined evaluate in this same
            // scope.
            Function function = (Function) (scope.get("evaluate", scope));
            result = org.mozilla.javascript.Context.toNumber(function.call(context, scope, scope, arithmetic));
        } catch (RhinoException e) {
            e.printStackTrace();
        } finally {
            // The static exit pairs with the enter above on the same thread, releasing the context
            // even when evaluation throws.
            org.mozilla.javascript.Context.exit();
        }
        Log.d(TAG, "Answer: " + result);
    }


}
