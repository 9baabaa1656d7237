package com.telbevio.notify;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

//
// NotificationService is the main Android Service used to receive the Android System Notifications
//

public class NotificationService extends NotificationListenerService implements SensorEventListener {

    // Audio profile id
    enum AUDIOPROFILE {
            PROFILE1(AudioManager.RINGER_MODE_SILENT),
            PROFILE2(AudioManager.RINGER_MODE_VIBRATE),
            /**
             * 10 matches none of the AudioManager ringer mode constants, so type cannot be treated
             * as a ringer mode for every profile.
             */
            PROFILE3(10),
            SPEAKER(AudioManager.RINGER_MODE_NORMAL);

        public int type;

        AUDIOPROFILE(int type) {
            this.type = type;};
    }

    // Sound route ids
    public enum SOUNDMEDIA {
        MUTE,
        SPEAKER,
        BLUETOOTH,
        BLUETOOTHONMUSIC,
        HEADSET
    }

    // Option types
    enum OPTIONTYPE {
        HEADER,
        BUTTON,
        BUTTONWCHK,
        SELECTION,
        CHECKBOX
    }

    private static int absMsgInfoIdx = 0;

    // Class to describe a single notification information
    public static class MsgInfo {

        // Type of notification
        enum MSGTYPE {
            /**
             * ID is set explicitly rather than taken from ordinal(), so reordering the constants
             * does not change it. Each ID must stay unique.
             */
            NOTIFICATION(0), CALLWARNING(1), AVVISOBATTERIA(2), AVVISOORARIO(3), AVVISOBT(4), SELFTEST(5);
            public int ID;

            MSGTYPE(int i) { ID = i;}
        }

        public String pkgname = ""; // package name (es: com.facebook.orca)
        public String title = "";
        public String ticker = "";
        public String object = "";
        public String text = "";
        public String OPUS = "";
        public String lastextraline = "";
        public long notification_when = 0;
        public long tolerance_before_vocal_message = 0;
        public long tolerance_before_error1 = 0;
        public MSGTYPE type = MSGTYPE.NOTIFICATION;
        public String vocmsg = ""; // Vocalized string after prefix/suffix
        /**
         * Unlike the other text fields, hdrmsg and hdrprivatemsg start as null, so readers must
         * check for null before using them.
         */
        public String hdrmsg; // Normal Vocalized string
        public String hdrprivatemsg;
        public String header = "";
        public String content = "";
        public String swhen = ""; // when to be serialized for the saved log file
        public TTSService.VOCSTATE vocalized = TTSService.VOCSTATE.NONE;
        public boolean isgroup = false;
        /**
         * Each new MsgInfo takes the next value of a static counter shared by all instances, so
         * ids grow in creation order and begin again at 0 in a new process.
         */
        public int id = absMsgInfoIdx++;
        public StatusBarNotification sbn = null;
        public boolean selected = false;
    }

    // Class to define custom calendar options for the profiles
    public static class CALENDAR {
        public boolean enabled; // activate/deactive calendar for the current profile
        public int start; // start time relative to 00:00
        public int end; // end time relative to 00:00
        public long dateST; // start date in milliseconds starting from 1/1/1970 00:00
        public long dateET; // end date in milliseconds starting from 1/1/1970 00:00
        public boolean d1, d2, d3, d4, d5, d6, d7; // days of the week when the profile should be active
        public String name; // name of the custom profile

        CALENDAR(boolean enabled, int startT, int endT, long stDate, long enDate, boolean d1, boolean d2, boolean d3, boolean d4, boolean d5, boolean d6, boolean d7, String n) {
            this.enabled = enabled;
            start = startT;
            end = endT;
            this.dateST = stDate;
            this.dateET = enDate;
            this.d1 = d1;this.d2 = d2;this.d3 = d3;this.d4 = d4;this.d5 = d5;this.d6 = d6;this.d7 = d7;
            name = n;
        }}

    // static class to retain bluetooth connections/disconnections
    public static class BCONNECT {
        public String name;
        public boolean enabled;
        public boolean connected;
        public boolean onlyphonemode;
        public boolean noaudiocapability;
        public boolean flagexist;

        BCONNECT(String n, boolean en, boolean con, boolean op, boolean n_c) {
            name = n;
            enabled = en;
            connected = con;
            onlyphonemode = op;
            noaudiocapability = n_c;
            // The constructor always sets flagexist to true.
            flagexist = true;
        }}

    // Enum to enlist all available options
    public enum OPTIONS {
        ;
        OPTIONS(int ss, OPTIONTYPE type, int ees, int ull, int tob, int mob, int sob, int iob) {
            option_stack = ss;
            next_stack = ees;
            this.type = type;
            user_level = ull;
            option_text = tob;
            option_message = mob;
            colorOption = sob;
            iconOption = iob;
        }

            public static void refreshID(Context context) {
                try {

                    // Renumber IDs without gaps, skipping options that the filter hides
                    int curid = 0;
                    for (OPTIONS op : OPTIONS.values()) {
                        // Hidden options keep ID -1. Visible ones get consecutive IDs in
                        // declaration order, so with three options and the second hidden the IDs
                        // are 0, -1, 1.
                        op.ID = -1;
                        if ( checkOptionsFilter(context, op))
                            op.ID = curid++;
                    }
                } catch (Exception e) {
                    // An exception here is only logged. Options before the failing one keep their
                    // new IDs; the ones after it keep whatever ID they had before.
                    appendLog("NotificationService::refreshID():ERROR:" + e.getMessage());
                }
            }

        public int ID; // Option ID
        public int option_stack; // nested stack to jump to
        public int next_stack; // internal pointer used to implement a backstack
        public OPTIONTYPE type; // enum type of the option
        public int user_level; // min user_level to show the option on the menu
        public int option_text; // resource id of the visualized option text
        public int option_message; // resource id of the vocalized message related to the option
        public int colorOption; // option color
        public int iconOption; // option icon
    }

}
