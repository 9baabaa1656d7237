/*
 * Runs a guided settings screen for the notification-reading service, backed almost entirely by
 * static fields on NotificationService and TTSService. onCreate wires every widget so that a click
 * writes the matching static field and saves it through NotificationService.storedPreferences.
 * refresh() then reads the same fields back into the widgets, which keeps the screen in step with
 * changes made elsewhere. A local broadcast receiver on action "Msg" reacts to "updatemedia",
 * "setlanguage" and "managevolumes" messages while the screen is not paused. The setup phase lives
 * in NotificationService.initial_phase: check_current_phase() advances it and showDialogElements()
 * reveals one more block of the layout per phase, until phase 8 or more shows everything.
 */
package com.telbevio.notify;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity for the beginner settings page; every listener assumes
 * setContentView(R.layout.activity_beginner) has already run, because each one looks its views up
 * by id rather than holding references built elsewhere.
 */
public class BeginnerActivity extends Activity {

    /**
     * Set to this activity in onCreate and read by nearly every listener, dialog and helper call;
     * it holds the most recently created instance, and stays null until the first onCreate runs.
     */
    private static Context context;

    /**
     * Handler bound to the main thread's looper, so any Runnable posted through it runs on the UI
     * thread.
     */
    private static Handler handlerDelayButton=new Handler(Looper.getMainLooper());

    String TAG="NOTIFY";
    /**
     * Android builds activities through this no-argument constructor; all setup is deferred to
     * onCreate, when the window and resources exist.
     */
    public BeginnerActivity()
    {
        super();
    }

    /**
     * Exposes the static context to other classes; the setlanguage dialog below uses it as the
     * dialog owner, so it must refer to a live activity rather than an application context.
     */
    public static Context getCustomAppContext()
    {
        return context;
    }

    /**
     * Registered for action "Msg" at the end of onCreate and unregistered in onDestroy; the String
     * extra "type" selects the action, and a type that matches none of the three branches does
     * nothing.
     */
    private  BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // While the activity is paused, messages are dropped rather than queued; onResume
            // calls refresh() directly, so screen state is caught up when the user returns.
            if (isPaused) return;

            String type=intent.getStringExtra("type");

            // "updatemedia" only redraws: refresh() re-reads the current sound media, Bluetooth
            // state and error labels from the service fields.
            if (type.equals("updatemedia"))
            {
                BeginnerActivity.this.refresh();
                return;
            }

            // "setlanguage" shows a single-choice dialog built from
            // NotificationService.localeList, preselecting localeListSelected; choosing a row
            // applies that language at once.
            if (type.equals("setlanguage"))
            {
                try {
                    // count and options are taken from the same list, so dialog row i always maps
                    // back to localeList.get(i) in the click handler.
                    final int count = NotificationService.localeList.size();
                    final CharSequence[] options = new CharSequence[count];
                    for (int i = 0; i < count; i++) {
                        // getDisplayName() gives the locale's readable name in the device's
                        // default locale, so the list labels follow the phone's language.
                        options[i] = NotificationService.localeList.get(i).getDisplayName();
                    }
                    // An AlertDialog needs an activity context to attach its window, which is why
                    // the static activity context is used here instead of the receiver's context
                    // argument.
                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(BeginnerActivity.getCustomAppContext());
                    // localeListSelected is cast to int for the checked index; the tap handler
                    // below does not update it, so the preselection depends on code outside this
                    // class.
                    builder
                            .setSingleChoiceItems(options, (int) NotificationService.localeListSelected, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    NotificationService.appendLog("BeginnerActivity::optiondialog(" + item + ")");
                                    // The code joins the ISO3 language and ISO3 country with an
                                    // underscore. For example, Locale("it","IT") gives "ita_ITA".
                                    // A locale with no country gives "ita_", because
                                    // getISO3Country() returns an empty string for it.
                                    TTSService.ttsLanguageCode="" + NotificationService.localeList.get(item).getISO3Language() + "_" + NotificationService.localeList.get(item).getISO3Country();
                                    // ttsLanguageCode is assigned before doCheckLanguage runs, so
                                    // the check sees the new choice; the context here is the one
                                    // passed into onReceive.
                                    NotificationService.doCheckLanguage(context);
                                    // Saved under "choosenLanguageCode" so the choice survives a
                                    // restart; the key keeps its existing spelling, and renaming
                                    // it would orphan stored values.
                                    NotificationService.storedPreferences.setPreferenceStringVariable(context, "choosenLanguageCode", TTSService.ttsLanguageCode);
                                    ((TextView) findViewById(R.id.twlanguage)).setText(TTSService.ttsLanguageCode);
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                // The choice is already applied when a row is tapped, so OK has
                                // nothing to do except close the dialog.
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            })
                            .setCancelable(false)
                            .setTitle(getCustomAppContext().getResources().getString(R.string.set_language));
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                catch (Exception e)
                {
                    // Any failure while building or showing the dialog is logged and swallowed, so
                    // the broadcast receiver itself never throws.
                    NotificationService.appendLog("BeginnersActivity::onNotice(setlanguage):ERROR:"+e.getMessage());
                }


                // Returns so the managevolumes check below is skipped for this message.
                return;
            }


            // "managevolumes" opens the same stream-volume dialog as the volumes toolbar button.
            if (type.equals("managevolumes"))
            {
                BeginnerActivity.this.manageVolumesDialog();
                return;
            }
        }
    };

    /**
     * True between onPause and onResume; onNotice reads it to ignore broadcasts while the screen
     * is not in the foreground.
     */
    boolean isPaused=false;

    /**
     * onCreate sets the layout and context, attaches listeners to every widget, applies theme
     * colours, registers the receiver, and calls refresh() last so the widgets show the current
     * stored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Logged before super.onCreate, so the log shows the entry even if framework setup fails.
        NotificationService.appendLog("BeginnerActivity::onCreate()");

        super.onCreate(savedInstanceState);
        // Must come before any findViewById call below; without the layout those lookups return
        // null and the listener setup fails.
        setContentView(R.layout.activity_beginner);

        // Assigned before any listener can run and before the final refresh(), both of which call
        // methods on context.
        context=this;

        // This is the "next" button that showDialogElements shows during setup; each press calls
        // check_current_phase(true), which moves initial_phase forward and reveals the next block.
        Button buttonlegend = ((Button) findViewById(R.id.buttonlegend));
        buttonlegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BeginnerActivity.this.check_current_phase(true);
            }
        });

        // Four error labels whose visibility refresh() sets; at most one of them is shown at a
        // time, according to the priority chain in refresh().
        final TextView tes=((TextView) findViewById(R.id.errorservicetext));
        final TextView tel=((TextView) findViewById(R.id.errorlanguagetext));
        final TextView tev=((TextView) findViewById(R.id.errorvolumetext));
        final TextView teb=((TextView) findViewById(R.id.errorbatteryopttext));
        // refresh() gives tes one of two texts. The click picks help entry 10002 when the label
        // shows testo_erroraccess_breve, and 10003 otherwise.
        tes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // prev_index is reset to 0 before each help dialog opened from this screen, so
                // every dialog starts without a previous entry to return to.
                ActivityHelpTool.prev_index=0;
                if (tes.getText().equals(BeginnerActivity.this.getResources().getString(R.string.testo_erroraccess_breve)))
                    ActivityHelpTool.checkHelpDialogue(context,10002,true);
                else
                    ActivityHelpTool.checkHelpDialogue(context,10003,true);
            }
        });
        // Language error label: opens help entry 10004.
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.prev_index=0;
                ActivityHelpTool.checkHelpDialogue(context,10004,true);
            }
        });
        // Volume error label: opens help entry 10005.
        tev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.prev_index=0;
                ActivityHelpTool.checkHelpDialogue(context,10005,true);
            }
        });
        // Battery optimisation label: opens help entry 10012, the same entry onResume opens when
        // optimisation is not ignored.
        teb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.prev_index=0;
                ActivityHelpTool.checkHelpDialogue(context,10012,true);
            }
        });

        // Special-mode warning label; refresh() shows it only when getSpecialWarnings returns
        // text, the phase is at least 8 and no higher-priority error is shown.
        TextView tesm=((TextView) findViewById(R.id.signalspecialmodes));
        tesm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Clicking first deletes any saved stack trace and redraws, so the stack-error row
                // disappears; a failed delete is ignored.
                try {deleteFile("stack.trace.txt");BeginnerActivity.this.refresh();}catch (Exception e) {}
                // Element 1 of the special-warnings array must parse as an int; refresh() uses
                // element 0 as the text and element 2 as the severity flag.
                int nid=Integer.parseInt(NotificationService.getSpecialWarnings(context)[1]);

                // Linear search for the warning id in ActivityHelpTool.items. If items is {a, nid,
                // b}, ii ends at 1; if nid is absent, the loop ends at items.length.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==nid)
                        break;
                }
                // When the id is not listed, the raw id is passed as the help index instead of an
                // array position, so ids outside the table still reach checkHelpDialogue.
                if (ii>=ActivityHelpTool.items.length) ii=nid;
                ActivityHelpTool.prev_index=0;
                ActivityHelpTool.checkHelpDialogue(context,ii,true);
                // Clears TTSService.nerrors3or7 after the help is opened, then redraws so the
                // label reflects the reset.
                TTSService.nerrors3or7=0;
                BeginnerActivity.this.refresh();
            }
        });


        // Stays empty if the package lookup fails, leaving the version label blank rather than
        // showing a partial string.
        String pkgv="";
        try {
            pkgv="Ver. "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            NotificationService.appendLog("BeginnerActivity::OnCreate:getPackageVersion:"+e.getMessage());
        }
        ((TextView) findViewById(R.id.textVersion)).setText(pkgv);

        SeekBar seekBar=(SeekBar)findViewById(R.id.volumebar);
        // The bar is seeded from volumeNotif, which the label shows as a percentage; the same
        // value feeds the stream volume conversion on release.
        seekBar.setProgress((int)NotificationService.volumeNotif);
        ((TextView) BeginnerActivity.this.findViewById(R.id.volumeperc)).setText(""+NotificationService.volumeNotif+"%");
        // Drag updates only the static field and the label; saving and changing the real stream
        // volume wait until the finger lifts, so one drag makes one system volume change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress reported to this listener; it is a per-listener copy and separate from
            // NotificationService.volumeNotif.
            int volumeNotif=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                volumeNotif=progresValue;
                NotificationService.volumeNotif=volumeNotif;
                TextView tv=((TextView) BeginnerActivity.this.findViewById(R.id.volumeperc));
                tv.setText(""+volumeNotif+"%");
                // Values above 5 draw the bar in the normal accent colour; 5 or less turns bar,
                // thumb and text red as a near-silent warning. For example, 6 is normal and 5 is
                // red.
                if (volumeNotif>5)
                {
                    seekBar.getProgressDrawable().setColorFilter(Color.rgb(45,181,231), PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(Color.rgb(45,181,231), PorterDuff.Mode.SRC_IN);
                    tv.setTextColor(Color.BLACK);
                }
                else {
                    seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    tv.setTextColor(Color.rgb(255,80,80));
                }
                // Logs every progress step, so one drag writes many log lines.
                NotificationService.appendLog("BeginnerActivity::onProgressChanged:volume:"+volumeNotif);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                NotificationService.appendLog("BeginnerActivity::onStopTrackingTouch:volume:"+NotificationService.volumeNotif);
                // Saved as a long under "volume", the key the OK handler in manageVolumesDialog
                // writes as well.
                NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
                AudioManager audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioMan!=null)
                {
                    // The maximum is read at each release because it differs per stream and
                    // device, and TTSService.NotificationAudio picks the stream.
                    int maxVol = audioMan.getStreamMaxVolume(TTSService.NotificationAudio);
                    // Converts percent to stream steps with integer maths: 50% with a maximum of
                    // 15 gives 50*15/100 = 7, because the fraction is dropped.
                    long newvol=NotificationService.volumeNotif * maxVol / 100;
                    // Flag 0 changes the volume without showing the system volume panel.
                    audioMan.setStreamVolume(TTSService.NotificationAudio,(int)newvol,0);
                }
            }
        });

        ImageButton imageOutput=(ImageButton)findViewById(R.id.imageOutput);
        ImageButton imageBluetoothButton=(ImageButton)findViewById(R.id.imageBluetoothButton);
        ImageButton imageVolumesButton=(ImageButton)findViewById(R.id.imageVolumesButton);
        ImageButton imageHelp=(ImageButton)findViewById(R.id.imageHelp);
        ImageButton imageHelpToolbar=(ImageButton)findViewById(R.id.imageHelpToolbar);
        ImageButton imageHelpVideo=(ImageButton)findViewById(R.id.imageHelpVideo);
        ImageButton imageBack=(ImageButton)findViewById(R.id.buttonback);

        // Press feedback: ACTION_DOWN lays a translucent black tint over the icon and ACTION_UP or
        // ACTION_CANCEL clears it; returning false lets the click listener still receive the tap.
        imageOutput.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                       imageOutput.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                       imageOutput.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Passes the negation of the current benabled flag, so each tap flips the service
                // on or off; the home-screen widgets are then redrawn to match.
                NotificationService.setOption(BeginnerActivity.context,NotificationService.OPTIONS.ENABLE,!NotificationService.benabled);
                NotificationService.appendLog("BeginnerActivity::imageOutput.setOnClickListener:updateWidgetViews()");
                NotificationWidgetProvider.updateWidgetViews(BeginnerActivity.context);
                // Redraws so the speaker icon, status line and enable checkbox reflect the new
                // state.
                BeginnerActivity.this.refresh();
            }
        });

        // Same press-tint behaviour as imageOutput.
        imageBluetoothButton.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageBluetoothButton.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageBluetoothButton.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Opens the system Bluetooth settings screen; nothing here is changed directly,
                // and the next refresh() picks up the new adapter state.
                BeginnerActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
        imageVolumesButton.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageVolumesButton.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageVolumesButton.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageVolumesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the stream-volume dialog defined below.
                BeginnerActivity.this.manageVolumesDialog();
            }
        });

        imageHelp.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageHelp.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelp.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The help chooser is opened on TabHostActivity's context, so the dialog belongs
                // to the host activity rather than this one.
                TabHostActivity.openHelpChoiceDialog(TabHostActivity.getCustomAppContext());
            }
        });

        imageHelpToolbar.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageHelpToolbar.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelpToolbar.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageHelpToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The string is a key handed to goToYouTubePage, which resolves the video to open.
                TabHostActivity.goToYouTubePage(context,"vid3a");
            }
        });

        imageHelpVideo.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageHelpVideo.setColorFilter(0x40000000,PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelpVideo.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageHelpVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TabHostActivity.goToYouTubePage(context,"vid3_beginner");
            }
        });
        ImageButton butAdvancedMode=(ImageButton) findViewById(R.id.butAdvancedMode);
        // Asks for confirmation before switching to the advanced settings layout; the neutral
        // button offers the video site instead.
        butAdvancedMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String question=BeginnerActivity.this.getResources().getString(R.string.askconfirmationadvancedsettings);
                String sYes=BeginnerActivity.this.getResources().getString(R.string.yyes);
                String sNo=BeginnerActivity.this.getResources().getString(R.string.nno);

                new AlertDialog.Builder(BeginnerActivity.this)
                        .setMessage(question)
                        .setCancelable(false)
                        .setPositiveButton(sYes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int m)
                            {
                                // -1 maps to 0 and any other value maps to 1. For example, -1
                                // gives 0, while 0 or 1 gives 1.
                                if (NotificationService.nExpertLevel==-1) NotificationService.nExpertLevel=0;
                                else
                                    NotificationService.nExpertLevel=1;
                                // The level is saved before the host reloads, so the rebuilt tabs
                                // read the new value; the cast assumes the host context is a
                                // TabHostActivity.
                                NotificationService.storedPreferences.setPreferenceIntVariable(BeginnerActivity.context,"nExpertLevel", NotificationService.nExpertLevel);
                                ((TabHostActivity) TabHostActivity.getCustomAppContext()).reload(1);
                            }
                        })
                        .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                            // No closes the dialog with no change.
                            public void onClick(DialogInterface dialog, int m) {

                            }
                        })
                        .setNeutralButton("YOUTUBE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int m) {
                                TabHostActivity.goToYouTubeSite(BeginnerActivity.context);
                            }
                        })
                        .show();
            }
        });

        final ImageView iconSTACKERROR = (ImageView)findViewById(R.id.iconSTACKERROR);
        final TextView tverrorstack = (TextView)findViewById(R.id.tverrorstack);

        ImageButton imageHelpLanguage=(ImageButton)findViewById(R.id.imageHelpLANGUAGE);
        ImageButton imageHelpApps=(ImageButton)findViewById(R.id.imageHelpAPPS);
        ImageButton imageHelpSms=(ImageButton)findViewById(R.id.imageHelpSMS);
        ImageButton imageHelpWaVocal=(ImageButton)findViewById(R.id.imageHelpWAVocal);
        ImageButton imageHelpCallWarn=(ImageButton)findViewById(R.id.imageHelpCallWarn);
        ImageButton imageHelpBt=(ImageButton)findViewById(R.id.imageHelpBT);
        ImageButton imageHelpConfRead=(ImageButton)findViewById(R.id.imageHelpConfRead);
        ImageButton imageHelpDirectReply=(ImageButton)findViewById(R.id.imageHelpDirectReply);
        ImageButton imageHelpMixedMode1=(ImageButton)findViewById(R.id.imageHelpMixedMode1);
        ImageButton imageHelpMixedMode2=(ImageButton)findViewById(R.id.imageHelpMixedMode2);
        ImageButton imageSelectLang=(ImageButton)findViewById(R.id.imageSELECTLANG);

        TextView tw01=(TextView)findViewById(R.id.tw01);
        TextView twlanguage=(TextView)findViewById(R.id.twlanguage);

        // Tapping the stack-error row reads the whole saved trace, hands it to a mail app through
        // a chooser, and deletes the file.
        tverrorstack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FileInputStream fis=null;
                try {
                    // openFileInput throws FileNotFoundException when there is no trace; fis stays
                    // null and the click does nothing.
                    fis = openFileInput("stack.trace.txt");
                } catch (FileNotFoundException e) {
                }
                if (fis != null)
                {
                    String appendText="";
                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                        String line;

                        // readLine() strips line terminators, so "\n" is added back to keep the
                        // trace's original line breaks in the message.
                        while ((line = r.readLine()) != null) {
                            appendText += line+"\n";
                        }
                    }
                    catch (FileNotFoundException ee)
                    {
                        NotificationService.appendLog("BeginnerActivity:OPTIONS.INSPECTSTACK:ERROR:" + ee.getMessage());
                    }
                    catch (IOException ee)
                    {
                        NotificationService.appendLog("BeginnerActivity:OPTIONS.INSPECTSTACK:ERROR:" + ee.getMessage());
                    }
                    finally
                    {
                        // Closed in finally so the stream is released whether reading succeeded or
                        // threw.
                        try { fis.close(); } catch (IOException ee) {}
                    }

                    // EXTRA_EMAIL takes a String array of recipients, and type "message/rfc822"
                    // limits the chooser to apps that handle mail.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    String aEmailList[] = { "reports@mail.example" };
                    String aBodyText = "Mail this to reports@mail.example: \n" + appendText+"\n";
                    emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, aEmailList);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aBodyText);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,"FNR Stack Error report");
                    emailIntent.setType("message/rfc822");
                    // A chooser forces the user to pick an app each time instead of using a saved
                    // default.
                    BeginnerActivity.this.startActivity(Intent.createChooser(emailIntent, "Title:"));

                    // The file is deleted as soon as the chooser starts, whether or not a mail is
                    // sent; the row stays visible until the next refresh().
                    try {deleteFile("stack.trace.txt");}catch (Exception e) {}
                }
            }
        });

        imageHelpLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the language help directly with openHelpDialog instead of looking the
                // entry up in the items table.
                ActivityHelpTool.prev_index=0;
                String caps=BeginnerActivity.this.getResources().getString(R.string.help_item_speech_text);
                // Keeps the text after the first "###". "Title###Body" gives "Body"; without
                // "###", indexOf returns -1 and substring(2) drops the first two characters.
                caps=caps.substring(caps.indexOf("###")+3);
                // openHelpDialog takes a long positional argument list; the button labels, their
                // action strings, the image resource and the numbers must stay in this order.
                ActivityHelpTool.openHelpDialog(BeginnerActivity.context, true, 100,
                        BeginnerActivity.this.getResources().getString(R.string.hint_text_languages) + "\n\n" + caps,
                        0, 0, "", "OK", "", BeginnerActivity.context.getResources().getString(R.string.tab_setenglish), ">RESTORELANG", "VIDEO 3g", "@YPvid3g", 6, R.drawable.image_7_tts, ">TTS");
            }
        });

        imageHelpApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.prev_index=0;
                // Same direct call, with entry 101 and Integer.MAX_VALUE in the slot where the
                // language help passes 6.
                ActivityHelpTool.openHelpDialog(BeginnerActivity.context,true,101,BeginnerActivity.this.getResources().getString(R.string.hint_text_apps),
                        0,0,"",BeginnerActivity.context.getResources().getString(R.string.tab_continuehelp),"",
                        "VIDEO 4","@YPvid4_apps",BeginnerActivity.this.getResources().getString(R.string.beginner),
                        "@YPvid3_beginner",Integer.MAX_VALUE,R.drawable.image_9_apps,"");
            }
        });
        imageHelpSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Looks up help_item_sms in the items table; unlike the warning label, nothing
                // opens when the id is missing.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_sms)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });
        imageHelpBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.prev_index=0;
                // Bluetooth help, built directly with entry 102 and two video buttons.
                ActivityHelpTool.openHelpDialog(BeginnerActivity.context,true,102,BeginnerActivity.this.getResources().getString(R.string.hint_text_bluetooth),
                        0,0,"",BeginnerActivity.context.getResources().getString(R.string.tab_continuehelp),"",
                        "VIDEO demo","@YPvid3b3demo","VIDEO 3b3","@YPvid3b3",
                        Integer.MAX_VALUE,R.drawable.image_15_bt,"");
            }
        });
        imageHelpCallWarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Looks up opt_warncallbutton; the help opens only if the id is present in items.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.opt_warncallbutton)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });
        imageHelpWaVocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Looks up help_item_WA_vocals; the help opens only when found.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_WA_vocals)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });
        imageHelpConfRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Looks up help_item_readingconfirmation; the help opens only when found.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_readingconfirmation)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }

            }
        });
        imageHelpDirectReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Looks up help_item_directreply; the help opens only when found.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_directreply)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });
        imageHelpMixedMode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Looks up help_item_vocalcommanderror3; the help opens only when found.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_vocalcommanderror3)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });
        imageHelpMixedMode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Searches for the same help_item_vocalcommanderror3 entry as imageHelpMixedMode1,
                // so both buttons open the same page.
                int ii=0;
                for (ii=0;ii<ActivityHelpTool.items.length;ii++)
                {
                    if (ActivityHelpTool.items[ii]==R.string.help_item_vocalcommanderror3)
                        break;
                }
                if (ii<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.prev_index=0;
                    ActivityHelpTool.checkHelpDialogue(BeginnerActivity.context, ii, true);
                }
            }
        });


        imageSelectLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Sends TTSService a LOAD_LOCAL_LIST command with message id -1 and empty text.
                // onNotice's setlanguage branch builds its choice list from
                // NotificationService.localeList.
                Intent ii=new Intent(context, TTSService.class);
                ii.putExtra("idcmd",TTSService.TTSCOMMAND.LOAD_LOCAL_LIST.ID);
                ii.putExtra("idmsg",-1);
                ii.putExtra("vocmsg","");
                context.startService(ii);

            }
        });
        tw01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The label tw01 triggers the same LOAD_LOCAL_LIST request as the selector button.
                Intent ii=new Intent(context, TTSService.class);
                ii.putExtra("idcmd",TTSService.TTSCOMMAND.LOAD_LOCAL_LIST.ID);
                ii.putExtra("idmsg",-1);
                ii.putExtra("vocmsg","");
                context.startService(ii);

            }
        });
        twlanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The current language code label triggers the same request, so tapping the code
                // itself also opens the selection flow.
                Intent ii=new Intent(context, TTSService.class);
                ii.putExtra("idcmd",TTSService.TTSCOMMAND.LOAD_LOCAL_LIST.ID);
                ii.putExtra("idmsg",-1);
                ii.putExtra("vocmsg","");
                context.startService(ii);
            }
        });

        final CheckBox enablechk=(CheckBox)findViewById(R.id.enablechk);
        enablechk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Enables or disables the service from the checkbox state rather than by flipping
                // the flag, so the result matches what the user sees.
                NotificationService.setOption(context,NotificationService.OPTIONS.ENABLE,enablechk.isChecked());
                (((CheckBox)findViewById(R.id.checkboxAUTO))).setChecked(NotificationService.bConnectAndStart_mode);

                NotificationWidgetProvider.updateWidgetViews(BeginnerActivity.context);
            }
        });

        final CheckBox checkSELFTEST=(CheckBox)findViewById(R.id.checkSELFTEST);
        checkSELFTEST.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Stored under "bSelfTestAtStartup"; onResume reads the flag on first run to
                // decide whether to send the test notification.
                NotificationService.bSelfTestAtStartup=checkSELFTEST.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bSelfTestAtStartup", NotificationService.bSelfTestAtStartup);
            }
        });

        final CheckBox gmailcheckBox=(CheckBox)findViewById(R.id.checkBoxGMail);
        gmailcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // AlertDialog.show() does not block, so the app is added with flag "N" before the
                // user answers the vocal-commands question; the answer only sets the app's own
                // preferences.
                if (gmailcheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_gmail);
                    NotificationService.addNotifyingApp(context, NotificationService.app_gmail, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_gmail);
                // notify_apps is the service's list of apps being read, and it is saved after
                // every add or remove so the change persists.
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                // Redraws so the direct-reply icon beside this app follows the new checkbox state.
                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox smscheckBox=(CheckBox)findViewById(R.id.checkBoxSMS);
        smscheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (smscheckBox.isChecked())
                {
                    try {

                        // getDefaultSmsPackage returns null when no default SMS app is set; the
                        // resulting exception lands in the catch and shows the no_default_sms_app
                        // toast instead.
                        if (!Telephony.Sms.getDefaultSmsPackage(context).equals(""))
                        {
                            // The default SMS package is remembered in SMS_default_app, because
                            // removal and refresh() both look the SMS entry up by that name.
                            NotificationService.SMS_default_app=Telephony.Sms.getDefaultSmsPackage(context);
                            BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.SMS_default_app);
                            NotificationService.addNotifyingApp(context,NotificationService.SMS_default_app,"N");
                            String sTemplate=BeginnerActivity.this.getResources().getString(R.string.add_sms_app);
                            // The message template carries the placeholder "xxx", replaced with
                            // the package name.
                            String sMsg=sTemplate.replace("xxx",NotificationService.SMS_default_app);
                            Toast.makeText(context, sMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(context, BeginnerActivity.this.getResources().getString(R.string.no_default_sms_app), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Removal and the toast use the stored package name before it is cleared to
                    // "", so the order of these statements matters.
                    NotificationService.removeNotifyingApp(context,NotificationService.SMS_default_app);
                    String sTemplate=BeginnerActivity.this.getResources().getString(R.string.remove_sms_app);
                    String sMsg=sTemplate.replace("xxx",NotificationService.SMS_default_app);
                    Toast.makeText(context, sMsg,Toast.LENGTH_LONG).show();
                    NotificationService.SMS_default_app="";
                }
                // Both keys are saved in either branch, so an unchecked box also saves the emptied
                // SMS_default_app.
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "SMS_default_app", NotificationService.SMS_default_app);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox wacheckBox=(CheckBox)findViewById(R.id.checkBoxWA);
        wacheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same add-and-ask flow as the GMail box, for app_whatsapp.
                if (wacheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_whatsapp);
                    NotificationService.addNotifyingApp(context, NotificationService.app_whatsapp, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_whatsapp);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });
        final CheckBox tlgcheckBox=(CheckBox)findViewById(R.id.checkBoxTLG);
        tlgcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same flow for app_telegram.
                if (tlgcheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_telegram);
                    NotificationService.addNotifyingApp(context, NotificationService.app_telegram, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_telegram);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox calcheckBox=(CheckBox)findViewById(R.id.checkBoxCalendar);
        calcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Calendar is added or removed without the vocal-commands question.
                if (calcheckBox.isChecked())
                    NotificationService.addNotifyingApp(context, NotificationService.app_calendar, "N");
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_calendar);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox desccheckBox=(CheckBox)findViewById(R.id.checkBoxDeskclock);
        desccheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Desk clock is also toggled without the vocal-commands question.
                if (desccheckBox.isChecked())
                    NotificationService.addNotifyingApp(context, NotificationService.app_deskclock, "N");
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_deskclock);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox facebookcheckBox=(CheckBox)findViewById(R.id.checkBoxFacebook);
        facebookcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same add-and-ask flow for app_facebook.
                if (facebookcheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_facebook);
                    NotificationService.addNotifyingApp(context, NotificationService.app_facebook, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_facebook);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox instagramcheckBox=(CheckBox)findViewById(R.id.checkBoxInstagram);
        instagramcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same add-and-ask flow for app_instagram.
                if (instagramcheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_instagram);
                    NotificationService.addNotifyingApp(context, NotificationService.app_instagram, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_instagram);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });


        final CheckBox messengercheckBox=(CheckBox)findViewById(R.id.checkBoxMessenger);
        messengercheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same add-and-ask flow for app_messenger.
                if (messengercheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_messenger);
                    NotificationService.addNotifyingApp(context, NotificationService.app_messenger, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_messenger);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });


        final CheckBox youtubecheckBox=(CheckBox)findViewById(R.id.checkBoxYouTube);
        youtubecheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same add-and-ask flow for app_youtube.
                if (youtubecheckBox.isChecked())
                {
                    BeginnerActivity.this.askforvocalcommands(BeginnerActivity.this,NotificationService.app_youtube);
                    NotificationService.addNotifyingApp(context, NotificationService.app_youtube, "N");
                }
                else
                    NotificationService.removeNotifyingApp(context,NotificationService.app_youtube);
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

                BeginnerActivity.this.refresh();

            }
        });

        // At least one output mode must be true; when all three flags are false, multimedia mode
        // becomes the default. refresh() applies the same rule.
        if (!NotificationService.bForcedMultimediaMode && !NotificationService.bForcedCarStereoMode && !NotificationService.audioProfileSpeakerMode)
            NotificationService.bForcedMultimediaMode=true;

        final RadioButton RadioOutNormal=(RadioButton)findViewById(R.id.RadioOutNormal);
        final RadioButton RadioOutBTCS=(RadioButton)findViewById(R.id.RadioOutBTCS);
        final RadioButton RadioOutSpeaker=(RadioButton)findViewById(R.id.RadioOutSpeaker);
        final CheckBox checkboxAUTO=(CheckBox)findViewById(R.id.checkboxAUTO);

        // Neutral text colours first; the selected mode is then recoloured yellow on dark or blue
        // on light.
        RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        checkboxAUTO.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));

        RadioOutNormal.setChecked(NotificationService.bForcedMultimediaMode);
        if (NotificationService.bForcedMultimediaMode)
            RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
        RadioOutNormal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The three output modes are kept exclusive by hand: each click sets its own flag,
                // clears the other two, saves all three, and recolours the radios.
                NotificationService.bForcedMultimediaMode=true;
                RadioOutNormal.setChecked(NotificationService.bForcedMultimediaMode);
                NotificationService.bForcedCarStereoMode=false;
                RadioOutBTCS.setChecked(NotificationService.bForcedCarStereoMode);
                NotificationService.audioProfileSpeakerMode=false;
                RadioOutSpeaker.setChecked(NotificationService.audioProfileSpeakerMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedMultimediaMode", NotificationService.bForcedMultimediaMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedCarStereoMode", NotificationService.bForcedCarStereoMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "audioProfileSpeakerMode", NotificationService.audioProfileSpeakerMode);
                RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
                RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
                RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
            }
        });
        // BTCS shows as checked only when car-stereo mode is on and speaker mode is off, so
        // speaker mode takes precedence if both flags are true.
        RadioOutBTCS.setChecked(NotificationService.bForcedCarStereoMode==true && !NotificationService.audioProfileSpeakerMode);
        if (NotificationService.bForcedCarStereoMode)
            RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
        RadioOutBTCS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NotificationService.bForcedMultimediaMode=false;
                RadioOutNormal.setChecked(NotificationService.bForcedMultimediaMode);
                NotificationService.bForcedCarStereoMode=true;
                RadioOutBTCS.setChecked(NotificationService.bForcedCarStereoMode);
                NotificationService.audioProfileSpeakerMode=false;
                RadioOutSpeaker.setChecked(NotificationService.audioProfileSpeakerMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedMultimediaMode", NotificationService.bForcedMultimediaMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedCarStereoMode", NotificationService.bForcedCarStereoMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "audioProfileSpeakerMode", NotificationService.audioProfileSpeakerMode);
                RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
                RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
                RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
            }
        });

        // Speaker radio follows audioProfileSpeakerMode directly.
        RadioOutSpeaker.setChecked(NotificationService.audioProfileSpeakerMode);
        if (NotificationService.audioProfileSpeakerMode)
            RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
        RadioOutSpeaker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NotificationService.bForcedMultimediaMode=false;
                RadioOutNormal.setChecked(NotificationService.bForcedMultimediaMode);
                NotificationService.bForcedCarStereoMode=false;
                RadioOutBTCS.setChecked(NotificationService.bForcedCarStereoMode);
                NotificationService.audioProfileSpeakerMode=true;
                RadioOutSpeaker.setChecked(NotificationService.audioProfileSpeakerMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedMultimediaMode", NotificationService.bForcedMultimediaMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bForcedCarStereoMode", NotificationService.bForcedCarStereoMode);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "audioProfileSpeakerMode", NotificationService.audioProfileSpeakerMode);
                RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
                RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
                RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
            }
        });

        checkboxAUTO.setChecked(NotificationService.bConnectAndStart_mode);
        checkboxAUTO.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is saved before CheckAndSetEnablingConditions runs, so that call sees
                // the new connect-and-start setting.
                NotificationService.bConnectAndStart_mode=checkboxAUTO.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bconnectandstart_mode", NotificationService.bConnectAndStart_mode);
                // Coloured as selected (yellow on dark, blue on light) when on, and in the normal
                // list colour when off.
                checkboxAUTO.setTextColor((NotificationService.bConnectAndStart_mode)? ((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE): ((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL)));
                NotificationService.CheckAndSetEnablingConditions(context, NotificationService.bLogicAndOnAutoEnable);
                BeginnerActivity.this.refresh();
            }
        });

        final CheckBox lowermusiccheckBox=(CheckBox)findViewById(R.id.checkBoxLowerMusic);
        lowermusiccheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The box is the inverse of the stored flag: checked means bdonotchangevolumes is
                // false, so volumes may be changed.
                NotificationService.bdonotchangevolumes=!lowermusiccheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bdonotchangevolumes", NotificationService.bdonotchangevolumes);

                // The method dialog appears only when the option is turned on; turning it off just
                // saves the flag.
                if (!NotificationService.bdonotchangevolumes)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Get the layout inflater
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View viewAudioMode = inflater.inflate(R.layout.option_audio_volume_dialog, null);
                    builder.setView(viewAudioMode);
                    // Preselects the radio for method 0, 1 or 2; any other stored value leaves all
                    // three unchecked.
                    if (NotificationService.changeVolumeMethod==0) ((RadioButton) viewAudioMode.findViewById(R.id.radiovolume0)).setChecked(true);
                    else if (NotificationService.changeVolumeMethod==1) ((RadioButton) viewAudioMode.findViewById(R.id.radiovolume1)).setChecked(true);
                    else if (NotificationService.changeVolumeMethod==2) ((RadioButton) viewAudioMode.findViewById(R.id.radiovolume2)).setChecked(true);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int m) {

                            final RadioButton radiovolume0=((RadioButton) viewAudioMode.findViewById(R.id.radiovolume0));
                            final RadioButton radiovolume1=((RadioButton) viewAudioMode.findViewById(R.id.radiovolume1));
                            // Method 0 if radiovolume0 is checked, else 1 if radiovolume1 is
                            // checked, else 2. With no radio checked this also gives 2.
                            NotificationService.changeVolumeMethod=(radiovolume0.isChecked()? 0:((radiovolume1.isChecked()) ? 1:2));
                            NotificationService.appendLog("BeginnersActivity::changeVolumeMethod:"+NotificationService.changeVolumeMethod);
                            NotificationService.storedPreferences.setPreferenceIntVariable(context, "changeVolumeMethod", NotificationService.changeVolumeMethod);
                        }
                    })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int m) {

                                }
                            });
                    // Cancel keeps the previous changeVolumeMethod, but the flag saved above stays
                    // changed.
                    builder.create().show();

                }




            }
        });

        final CheckBox donotrepeatcheckBox=(CheckBox)findViewById(R.id.checkBoxDoNotRepeat);
        donotrepeatcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "bdonotrepeat".
                NotificationService.bdonotrepeat=donotrepeatcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bdonotrepeat", NotificationService.bdonotrepeat);

            }
        });


        final CheckBox restoreoncrashcheckBox=(CheckBox)findViewById(R.id.checkBoxRestoreOnCrash);
        restoreoncrashcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "bRestoreOnCrash".
                NotificationService.bRestoreOnCrash=restoreoncrashcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bRestoreOnCrash", NotificationService.bRestoreOnCrash);
            }
        });

        final CheckBox darkthemecheckBox=(CheckBox)findViewById(R.id.checkBoxDarkTheme);
        darkthemecheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Theme colours are applied only in onCreate, so the host reloads with reload(0)
                // to rebuild the page in the new theme.
                NotificationService.bDarkTheme = darkthemecheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bDarkTheme", NotificationService.bDarkTheme);
                ((TabHostActivity) TabHostActivity.getCustomAppContext()).reload(0);

            }
        });

        final CheckBox accodacheckBox=(CheckBox)findViewById(R.id.checkBoxEnqueueTel);
        accodacheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under the existing key "bAccodaDuranteTelefonata".
                NotificationService.bAccodaDuranteTelefonata=accodacheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bAccodaDuranteTelefonata", NotificationService.bAccodaDuranteTelefonata);
            }
        });

        final CheckBox wakeupscreencheckBox=(CheckBox)findViewById(R.id.checkBoxWakeupscreen);
        wakeupscreencheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saved, then refresh() redraws the page.
                NotificationService.bWakeupScreenOnNotification=wakeupscreencheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bWakeupScreenOnNotification", NotificationService.bWakeupScreenOnNotification);
                BeginnerActivity.this.refresh();
            }
        });

        final CheckBox shakecheckBox=(CheckBox)findViewById(R.id.checkBoxShake);
        shakecheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The mode is saved at once; shake detection is switched on only when OK is
                // pressed in the level dialog below.
                NotificationService.bshake_mode=shakecheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bshake_mode", NotificationService.bshake_mode);

                if (shakecheckBox.isChecked())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);


                    // Get the layout inflater
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View viewSHAKE = inflater.inflate(R.layout.option_shake_dialog, null);
                    builder.setView(viewSHAKE);
                    // Preselects the radio for levels 0 to 7; any other stored value leaves every
                    // radio unchecked.
                    if (NotificationService.shake_level==0) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake0)).setChecked(true);
                    else
                        if (NotificationService.shake_level==1) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake1)).setChecked(true);
                    else
                        if (NotificationService.shake_level==2) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake2)).setChecked(true);
                    else
                        if (NotificationService.shake_level==3) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake3)).setChecked(true);
                    else
                        if (NotificationService.shake_level==4) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake4)).setChecked(true);
                    else
                        if (NotificationService.shake_level==5) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake5)).setChecked(true);
                    else
                        if (NotificationService.shake_level==6) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake6)).setChecked(true);
                    else
                        if (NotificationService.shake_level==7) ((RadioButton) viewSHAKE.findViewById(R.id.radioshake7)).setChecked(true);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int m) {

                            final RadioButton radioshake0=((RadioButton) viewSHAKE.findViewById(R.id.radioshake0));
                            final RadioButton radioshake1=((RadioButton) viewSHAKE.findViewById(R.id.radioshake1));
                            final RadioButton radioshake2=((RadioButton) viewSHAKE.findViewById(R.id.radioshake2));
                            final RadioButton radioshake3=((RadioButton) viewSHAKE.findViewById(R.id.radioshake3));
                            final RadioButton radioshake4=((RadioButton) viewSHAKE.findViewById(R.id.radioshake4));
                            final RadioButton radioshake5=((RadioButton) viewSHAKE.findViewById(R.id.radioshake5));
                            final RadioButton radioshake6=((RadioButton) viewSHAKE.findViewById(R.id.radioshake6));
                            // The first checked radio from 0 to 6 sets the level; when none of
                            // them is checked the level becomes 7, so radioshake7 never has to be
                            // read.
                            NotificationService.shake_level=(radioshake0.isChecked()? 0:
                                    ((radioshake1.isChecked()) ? 1:
                                            ((radioshake2.isChecked()) ? 2:
                                                    ((radioshake3.isChecked()) ? 3:
                                                            ((radioshake4.isChecked()) ? 4:
                                                                    ((radioshake5.isChecked()) ? 5:
                                                                            (radioshake6.isChecked()?6:7)))))));
                            NotificationService.appendLog("BeginnersActivity::shake_level:"+NotificationService.shake_level);
                            NotificationService.storedPreferences.setPreferenceIntVariable(context, "shake_level", NotificationService.shake_level);
                            // Applied only after the level is saved, so detection starts with the
                            // new sensitivity.
                            NotificationService.activateShakeDetection(context,NotificationService.bshake_mode);

                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int m) {

                        }
                    });
                    builder.create().show();

                }


            }
        });
        final CheckBox headsetcheckBox=(CheckBox)findViewById(R.id.checkBoxMediaButton);
        headsetcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NotificationService.bheadset_mode=headsetcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bheadset_mode", NotificationService.bheadset_mode);
            }
        });

        final CheckBox tonecheckBox=(CheckBox)findViewById(R.id.checkBoxTone);
        tonecheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is saved first; when the box is turned on, the system
                // notification-sound picker opens with request code 5, which onActivityResult
                // handles.
                NotificationService.bwarningsound=tonecheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bwarningsound", NotificationService.bwarningsound);
                if (tonecheckBox.isChecked())
                {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
                    // A stored empty string becomes a null existing URI, so the picker opens with
                    // no preselected tone.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (NotificationService.chosenAdvicetone.equals(""))? null:Uri.parse(NotificationService.chosenAdvicetone));
                    ((Activity) context).startActivityForResult(intent, 5);
                }
            }
        });

        final CheckBox cbprivate=(CheckBox)findViewById(R.id.checkBoxPrivate);
        cbprivate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               // Stored under "bprivate_mode".
               NotificationService.bprivate_mode=cbprivate.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bprivate_mode", NotificationService.bprivate_mode);
            }
        });

        final CheckBox smmode=(CheckBox)findViewById(R.id.checkBoxSMmode);
        smmode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checking keeps a nonzero existing value and turns 0 into 1; unchecking stores 0.
                // For example, 3 stays 3, and 0 becomes 1.
                NotificationService.nOnly_short_messages=(smmode.isChecked())?
                        ((NotificationService.nOnly_short_messages==0)? 1:NotificationService.nOnly_short_messages)
                        :0;
                NotificationService.storedPreferences.setPreferenceIntVariable(context, "nOnly_short_messages", NotificationService.nOnly_short_messages);
            }
        });


        final CheckBox WAVcheckBox=(CheckBox)findViewById(R.id.checkBoxWAVocal);
        WAVcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Stored as int 1 or 0; refresh() disables this box on SDK levels above 29.
                NotificationService.modeWAvocal=(WAVcheckBox.isChecked())?1:0;
                NotificationService.storedPreferences.setPreferenceIntVariable(context, "modeWAvocal", NotificationService.modeWAvocal);
            }
        });

        final CheckBox WAcheckBox=(CheckBox)findViewById(R.id.checkBoxWAGroup);
        WAcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "bWhatsappGroups".
                NotificationService.bWhatsappGroups=WAcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bWhatsappGroups", NotificationService.bWhatsappGroups);
            }
        });

        final CheckBox callwarncheckBox=(CheckBox)findViewById(R.id.checkBoxCallWarn);
        callwarncheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "bwarning_if_phone_call".
                NotificationService.bwarning_if_phone_call=callwarncheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bwarning_if_phone_call", NotificationService.bwarning_if_phone_call);
            }
        });

        final CheckBox callWATTSSettings=(CheckBox)findViewById(R.id.checkBoxTTSSettings);
        callWATTSSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This checkbox works as a button: it unchecks itself and opens the system
                // text-to-speech settings through the action string.
                callWATTSSettings.setChecked(false);
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) context).startActivity(intent);
            }
        });

        final CheckBox callAutoreplycheckBox=(CheckBox)findViewById(R.id.checkBoxCallAuto);
        callAutoreplycheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "bAutoReplyToCall".
                NotificationService.bAutoReplyToCall=callAutoreplycheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bAutoReplyToCall", NotificationService.bAutoReplyToCall);
            }
        });


        final CheckBox antisilcheckBox=(CheckBox)findViewById(R.id.checkBoxAntiSilente);
        antisilcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored under "banti_silent_mode".
                NotificationService.banti_silent_mode=antisilcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "banti_silent_mode", NotificationService.banti_silent_mode);
            }
        });

        final CheckBox stabarcheckBox=(CheckBox)findViewById(R.id.checkBoxIconaStato);
        stabarcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Flips the current bStatusIcon through setOption rather than reading the box;
                // refresh() sets the box back from bStatusIcon.
                NotificationService.setOption(BeginnerActivity.context,NotificationService.OPTIONS.STATUSICON,!NotificationService.bStatusIcon);
            }
        });
        final Button butWidgetOpen=(Button)findViewById(R.id.butWidgetOpen);
        butWidgetOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Searches items for help_item_widget; when the id is missing, ii equals
                // items.length and is passed on as the entry number.
                ActivityHelpTool.prev_index = 0;
                int ii = 0;
                for (ii = 0; ii < ActivityHelpTool.items.length; ii++) {
                    if (ActivityHelpTool.items[ii] == R.string.help_item_widget)
                        break;
                }
                ActivityHelpTool.openHelpDialog(BeginnerActivity.context, true, ii, BeginnerActivity.context.getResources().getString(R.string.help_item_widget_text),
                        0, 0, "", BeginnerActivity.context.getResources().getString(R.string.tab_continuehelp), "", "", "", "YOUTUBE", "@YOUTUBE", Integer.MAX_VALUE, 0, "");
            }
        });

        final Button butWidgetCustomize=(Button)findViewById(R.id.butWidgetCustomize);
        final LayoutInflater inflater = BeginnerActivity.this.getLayoutInflater();
        // The customise dialog has 16 spinners, one per widget button, plus an opaque-background
        // checkbox; nothing is saved until OK.
        butWidgetCustomize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Get the layout inflater
                    final View viewWidget4 = inflater.inflate(R.layout.option_widget4_dialog, null);
                    builder.setView(viewWidget4);

                try {

                    // The array is sized from widgetbutton.length, but ids 0 to 15 are assigned by
                    // hand, so widgetbutton must hold exactly 16 entries.
                    final Spinner[] spinnerwidget = new Spinner[NotificationService.widgetbutton.length];
                    spinnerwidget[0] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget0);
                    spinnerwidget[1] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget1);
                    spinnerwidget[2] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget2);
                    spinnerwidget[3] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget3);
                    spinnerwidget[4] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget4);
                    spinnerwidget[5] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget5);
                    spinnerwidget[6] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget6);
                    spinnerwidget[7] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget7);
                    spinnerwidget[8] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget8);
                    spinnerwidget[9] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget9);
                    spinnerwidget[10] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget10);
                    spinnerwidget[11] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget11);
                    spinnerwidget[12] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget12);
                    spinnerwidget[13] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget13);
                    spinnerwidget[14] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget14);
                    spinnerwidget[15] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget15);


                    // Spinner 0's list starts with CMD_EASY, followed by commandwholenames[k] at
                    // position k+1. Position i therefore lines up with widgetCommands[i].
                    String itemsDescription[] = new String[NotificationService.commandwholenames.length + 1];
                    itemsDescription[0] = BeginnerActivity.this.getResources().getString(R.string.CMD_EASY);
                    for (int k = 0; k < NotificationService.commandwholenames.length; k++)
                        itemsDescription[k + 1] = BeginnerActivity.this.getResources().getString(NotificationService.commandwholenames[k]);
                    ArrayAdapter testadapter = new ArrayAdapter<String>(context, R.layout.spinner_item, itemsDescription);
                    testadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    int ii = 0;
                    spinnerwidget[0].setAdapter(testadapter);
                    // Selects the position whose command equals widgetbutton[0]; when no command
                    // matches, the spinner keeps its default first entry.
                    for (ii = 0; ii < NotificationService.widgetCommands.length; ii++) {
                        if (NotificationService.widgetbutton[0].equals(NotificationService.widgetCommands[ii]))
                            break;
                    }
                    if (ii < NotificationService.widgetCommands.length)
                        spinnerwidget[0].setSelection(ii);

                    // The other spinners get the list without CMD_EASY, so position p lines up
                    // with widgetCommands[p+1].
                    itemsDescription = new String[NotificationService.commandwholenames.length];
                    for (int k = 0; k < NotificationService.commandwholenames.length; k++)
                        itemsDescription[k] = BeginnerActivity.this.getResources().getString(NotificationService.commandwholenames[k]);
                    testadapter = new ArrayAdapter<String>(context, R.layout.spinner_item, itemsDescription);
                    testadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    for (int z = 1; z < NotificationService.widgetbutton.length; z++) {
                        spinnerwidget[z].setAdapter(testadapter);
                        // The search starts at 1 and selects ii-1 because of that offset. For
                        // example, if widgetbutton[3] equals widgetCommands[4], spinner 3 selects
                        // position 3.
                        for (ii = 1; ii < NotificationService.widgetCommands.length; ii++) {
                            if (NotificationService.widgetbutton[z].equals(NotificationService.widgetCommands[ii]))
                                break;
                        }
                        if (ii < NotificationService.widgetCommands.length)
                            spinnerwidget[z].setSelection(ii - 1);
                    }

                    ((CheckBox) viewWidget4.findViewById(R.id.checkBoxOpaque)).setChecked(NotificationService.bWidgetOpaque);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int m) {
                            // The spinners are looked up again from viewWidget4 inside the OK
                            // handler, using the same 16 ids, to read their selections.
                            final Spinner[] spinnerwidget = new Spinner[NotificationService.widgetbutton.length];
                            spinnerwidget[0] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget0);
                            spinnerwidget[1] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget1);
                            spinnerwidget[2] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget2);
                            spinnerwidget[3] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget3);
                            spinnerwidget[4] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget4);
                            spinnerwidget[5] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget5);
                            spinnerwidget[6] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget6);
                            spinnerwidget[7] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget7);
                            spinnerwidget[8] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget8);
                            spinnerwidget[9] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget9);
                            spinnerwidget[10] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget10);
                            spinnerwidget[11] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget11);
                            spinnerwidget[12] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget12);
                            spinnerwidget[13] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget13);
                            spinnerwidget[14] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget14);
                            spinnerwidget[15] = (Spinner) viewWidget4.findViewById(R.id.spinnerwidget15);

                            // A big widget means spinner 0 is left on its first entry, CMD_EASY.
                            NotificationService.bWidgetBig = (spinnerwidget[0].getSelectedItemPosition() == 0);
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bWidgetBig", NotificationService.bWidgetBig);
                            for (int k = 0; k < NotificationService.widgetbutton.length; k++) {
                                int ii = spinnerwidget[k].getSelectedItemPosition();
                                // Reverses the offset: spinner 0 maps position ii to
                                // widgetCommands[ii], and the others map it to
                                // widgetCommands[ii+1]; each result is saved as "widget0" to
                                // "widget15".
                                NotificationService.widgetbutton[k] = NotificationService.widgetCommands[(k == 0) ? ii : ii + 1];
                                NotificationService.storedPreferences.setPreferenceStringVariable(context, "widget" + k, NotificationService.widgetbutton[k]);
                                NotificationService.appendLog("BeginnerActivity::optiondialog:WIDGET4:widget" + k + ":" + NotificationService.widgetbutton[k]);
                            }

                            NotificationService.bWidgetOpaque = ((CheckBox) viewWidget4.findViewById(R.id.checkBoxOpaque)).isChecked();
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bWidgetOpaque", NotificationService.bWidgetOpaque);

                            try {
                                // A failed widget redraw is logged; the new settings are already
                                // saved and apply on the next successful update.
                                NotificationWidgetProvider.updateWidgetViews(context);
                            } catch (Exception e) {
                                NotificationService.appendLog("BeginnerActivity::WIDGET4:UpdateWidget(ERROR):"+e.getMessage());
                            }
                        }

                    })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int m) {

                                }
                            });
                    builder.create().show();
                }
                catch (Exception e)
                {
                    // Any failure while building the dialog is logged, and the dialog is not
                    // shown.
                    NotificationService.appendLog("BeginnersActivity::onCreate:ERROR:"+e.getMessage());
                }


            }
        });

        final CheckBox confreadcheckBox=(CheckBox)findViewById(R.id.checkBoxConfread);
        confreadcheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saved and redrawn.
                NotificationService.bConfirmRead=confreadcheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bConfirmRead", NotificationService.bConfirmRead);
                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox directreplycheckBox=(CheckBox)findViewById(R.id.checkBoxReply);
        directreplycheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saved and redrawn.
                NotificationService.bDirectReply=directreplycheckBox.isChecked();
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bDirectReply", NotificationService.bDirectReply);
                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox mixedmode1CheckBox=(CheckBox)findViewById(R.id.checkBoxMixedMode1);
        mixedmode1CheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The two mixed modes exclude each other: checking mode 1 clears mode 2, while
                // unchecking mode 1 leaves mode 2 as it was. Both flags are saved every time.
                NotificationService.bCommandMixedMode1=mixedmode1CheckBox.isChecked();
                if (NotificationService.bCommandMixedMode1)
                    NotificationService.bCommandMixedMode2=!NotificationService.bCommandMixedMode1;
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bCommandMixedMode1", NotificationService.bCommandMixedMode1);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bCommandMixedMode2", NotificationService.bCommandMixedMode2);
                BeginnerActivity.this.refresh();

            }
        });

        final CheckBox mixedmode2CheckBox=(CheckBox)findViewById(R.id.checkBoxMixedMode2);
        mixedmode2CheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirror of mode 1: checking mode 2 clears mode 1.
                NotificationService.bCommandMixedMode2=mixedmode2CheckBox.isChecked();
                if (NotificationService.bCommandMixedMode2)
                    NotificationService.bCommandMixedMode1=!NotificationService.bCommandMixedMode2;
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bCommandMixedMode1", NotificationService.bCommandMixedMode1);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bCommandMixedMode2", NotificationService.bCommandMixedMode2);
                BeginnerActivity.this.refresh();

            }
        });


        final View layout = findViewById(R.id.activity_options);
        final View scrollView = findViewById(R.id.linearLayout);
        final TextView twlegend = (TextView)findViewById(R.id.legend);

        // Theme colours are applied once here from bDarkTheme; changing the theme later relies on
        // the host reloading this page.
        boolean bdark=NotificationService.bDarkTheme;

        if (!bdark) {

            layout.setBackgroundColor(getResources().getColor(R.color.backTabColorL));
            scrollView.setBackgroundColor(getResources().getColor(R.color.listBgColorL));
            enablechk.setTextColor(getResources().getColor(R.color.listTxtColorL));
            checkSELFTEST.setTextColor(getResources().getColor(R.color.listTxtColorL));
            tw01.setTextColor(getResources().getColor(R.color.listTxtColorL));
            twlanguage.setTextColor(getResources().getColor(R.color.listTxtColorL));
            gmailcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            wacheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            tlgcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            smscheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            messengercheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            facebookcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            youtubecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            instagramcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            calcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            desccheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            checkboxAUTO.setTextColor(getResources().getColor(R.color.listTxtColorL));
            lowermusiccheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            donotrepeatcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            restoreoncrashcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            darkthemecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            accodacheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            wakeupscreencheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            shakecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            WAVcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            WAcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            headsetcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            antisilcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            stabarcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            tonecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            cbprivate.setTextColor(getResources().getColor(R.color.listTxtColorL));
            callWATTSSettings.setTextColor(getResources().getColor(R.color.listTxtColorL));
            smmode.setTextColor(getResources().getColor(R.color.listTxtColorL));
            callwarncheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            callAutoreplycheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            tverrorstack.setTextColor(getResources().getColor(R.color.listTxtColorL));
            confreadcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            directreplycheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            mixedmode1CheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            mixedmode2CheckBox.setTextColor(getResources().getColor(R.color.listTxtColorL));
            // The legend text uses a fixed navy on the light theme and plain blue on the dark
            // theme, rather than the list colour.
            twlegend.setTextColor(0xff000080);
        }
        else
        {
            layout.setBackgroundColor(getResources().getColor(R.color.backTabColorD));
            scrollView.setBackgroundColor(getResources().getColor(R.color.listBgColorD));
            enablechk.setTextColor(getResources().getColor(R.color.listTxtColorD));
            checkSELFTEST.setTextColor(getResources().getColor(R.color.listTxtColorD));
            tw01.setTextColor(getResources().getColor(R.color.listTxtColorD));
            twlanguage.setTextColor(getResources().getColor(R.color.listTxtColorD));
            gmailcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            wacheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            tlgcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            smscheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            messengercheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            facebookcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            youtubecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            instagramcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            calcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            desccheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            checkboxAUTO.setTextColor(getResources().getColor(R.color.listTxtColorD));
            lowermusiccheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            donotrepeatcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            restoreoncrashcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            darkthemecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            accodacheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            wakeupscreencheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            shakecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            WAVcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            headsetcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            WAcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            antisilcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            stabarcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            tonecheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            cbprivate.setTextColor(getResources().getColor(R.color.listTxtColorD));
            callWATTSSettings.setTextColor(getResources().getColor(R.color.listTxtColorD));
            smmode.setTextColor(getResources().getColor(R.color.listTxtColorD));
            callwarncheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            callAutoreplycheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            tverrorstack.setTextColor(getResources().getColor(R.color.listTxtColorD));
            confreadcheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            directreplycheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            mixedmode1CheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            mixedmode2CheckBox.setTextColor(getResources().getColor(R.color.listTxtColorD));
            twlegend.setTextColor(Color.BLUE);
        }

        NotificationService.appendLog("BeginnerActivity::registerReceiver()");
        // Registered after all views exist, so a broadcast that calls refresh() cannot run against
        // a partly built screen; onDestroy removes the registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));

        // First fill of every widget from the current static state.
        refresh();

    }

    /**
     * Restarts this activity in place: it finishes itself and starts its own intent again, with
     * overridePendingTransition(0, 0) on both sides to suppress the exit and enter animations.
     */
    public void reload()
    {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        NotificationService.appendLog("BeginnerActivity::onDestroy()");
        NotificationService.appendLog("- BeginnerActivity::unregisterReceiver()");
        // Unregistered here to balance the registration in onCreate; skipping it would leave the
        // receiver pointing at a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        NotificationService.appendLog("BeginnerActivity::onPause()");
        // Set before super.onPause so onNotice drops any message that arrives from this point on.
        isPaused=true;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // onResume redraws, runs the pending-help check, then permission, battery and phase
        // checks, and finally the one-time self-test; super.onResume is called last.
        PowerManager powerManager;
        NotificationService.appendLog("BeginnerActivity::onResume()");
        // Cleared before refresh(), so broadcasts are handled again from now on.
        isPaused=false;
        refresh();

        // An index of -1 with false asks ActivityHelpTool to run its own pending check rather than
        // open a chosen entry.
        ActivityHelpTool.checkHelpDialogue(context,-1,false);

        if (TabHostActivity.hasNotificationAccess())
        {
             powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager!=null)
            {
                // Battery-optimisation and runtime-permission checks exist only from Android 6 on,
                // hence the SDK check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // A missing READ_PHONE_STATE permission is handled before battery
                    // optimisation, so only one help dialog is raised per resume.
                    if (!TabHostActivity.hasPermission(context,Manifest.permission.READ_PHONE_STATE))
                    {
                        int ii = 0;
                        for (ii = 0; ii < ActivityHelpTool.items.length; ii++) {
                            if (ActivityHelpTool.items[ii] == R.string.help_item_PERMESSI_TELEFONO)
                                break;
                        }
                        ActivityHelpTool.prev_index = 0;
                        ActivityHelpTool.checkHelpDialogue(context, ii, true);
                    }
                    else
                    if (!powerManager.isIgnoringBatteryOptimizations(NotificationService.app_local))
                    {
                        // false here, unlike the label click which passes true for the same entry
                        // 10012.
                        ActivityHelpTool.checkHelpDialogue(context, 10012, false);
                    }
                }

            }
            // Called with false, so no phase is skipped: only phase 0 may move to 1 here, as
            // check_current_phase explains.
            check_current_phase(false);
        }
        else
            showDialogElements(0,false);


        // Self-test notification on first run
        if (NotificationService.bFirstRun && NotificationService.initial_phase >= 8)
        {


            try {

                // Cleared before the notification is sent, so even if sending throws, the
                // self-test is not retried on later resumes.
                NotificationService.bFirstRun = false;

                if (NotificationService.bSelfTestAtStartup) {
                    Toast.makeText(context, "SELF-TEST in progress...", Toast.LENGTH_SHORT).show();
                    // HH:mm:ss in the default locale makes each test message distinct in the
                    // notification list.
                    String timeStamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    String sMsg = timeStamp + " (com.telbevio.notify) SELF-TEST";
                    NotificationService.sendNotification(context, NotificationService.notificationTitle, sMsg);


                    // The counters are reset and the test counted as one sent notification, with
                    // its time stored in epoch milliseconds.
                    NotificationService.nSentNotifications=0;
                    if (NotificationService.bSelfTestAtStartup) {
                        ++NotificationService.nSentNotifications;
                        Date d = new Date();
                        NotificationService.timeLastSentNotifications = d.getTime();
                    }
                }
            } catch (Exception e) {
                NotificationService.appendLog("OptionsActivity::onResume(SELF-TEST):ERROR:"+e.getMessage());
            }

        }

        // Android requires super.onResume to be called; here it follows all the checks above.
        super.onResume();

    }

    /**
     * At phase 0 with notification access, the next phase waits on battery optimisation; every
     * other phase moves up by one only when bManageHelp is true, meaning the next button was
     * pressed.
     */
    private void check_current_phase(boolean bManageHelp)
    {
        boolean bButton=false;

        if (NotificationService.initial_phase==0 &&  TabHostActivity.hasNotificationAccess())
        {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            if (powerManager!=null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // When optimisation is not ignored, the next button is shown and phase 1 is
                    // reached only from a button press; an onResume call keeps phase 0.
                    if (!powerManager.isIgnoringBatteryOptimizations(NotificationService.app_local))
                    {
                        bButton=true;
                        NotificationService.initial_phase = bManageHelp ? 1 : 0;
                    }
                    else
                    {
                        bButton=false;
                        NotificationService.initial_phase = 1;
                    }
                }
                else
                {
                    // Before Android 6 there is nothing to check, so phase 0 moves straight to 1.
                    bButton=false;
                    NotificationService.initial_phase=1;
                }

            }
            else
            {
                bButton=false;
                NotificationService.initial_phase=1;
            }
        }
        else
            if (bManageHelp)
                ++NotificationService.initial_phase;

        BeginnerActivity.this.showDialogElements(NotificationService.initial_phase,bButton);
        BeginnerActivity.this.refresh();
        // Saved after the screen is updated, so a restart resumes at the same setup step.
        NotificationService.storedPreferences.setPreferenceIntVariable(context, "initial_phase", NotificationService.initial_phase);
    }

    /**
     * Re-reads service state into the widgets; apart from defaulting bForcedMultimediaMode, it
     * changes only views, so it can run as often as needed.
     */
    protected void refresh()
    {
        NotificationService.appendLog("BeginnersActivity::refresh()");
        ImageButton imageOutput = ((ImageButton) findViewById(R.id.imageOutput));
        // The speaker icon follows currentSoundMedia; any media other than the four listed, MUTE
        // included, shows the "off" icon.
        if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.HEADSET)
        {
           imageOutput.setImageResource(R.drawable.butspeakerheadset);
        }
        else if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTHONMUSIC)
        {
            imageOutput.setImageResource(R.drawable.butspeakerbluetoothmusic);
        }
        else if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTH)
        {
            imageOutput.setImageResource(R.drawable.butspeakerbluetooth);
        }
        else
        if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.SPEAKER)
        {
            imageOutput.setImageResource(R.drawable.butspeakeron);
        }
        else
            imageOutput.setImageResource(R.drawable.butspeakeroff);
        ((CheckBox) findViewById(R.id.checkSELFTEST)).setChecked(NotificationService.bSelfTestAtStartup);
        // Status colour from the service; the muted-but-enabled branch below overrides it with
        // orange.
        imageOutput.setBackgroundColor(NotificationService.GetAppStatusColor(context));
        TextView tes=((TextView) findViewById(R.id.errorservicetext));
        TextView tel=((TextView) findViewById(R.id.errorlanguagetext));
        TextView tev=((TextView) findViewById(R.id.errorvolumetext));
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        TextView teb=((TextView) findViewById(R.id.errorbatteryopttext));
        TextView tesm=((TextView) findViewById(R.id.signalspecialmodes));

        // All labels are hidden first so a resolved error disappears; the chain below shows at
        // most one of tes, tel, tev and teb.
        tes.setVisibility(View.GONE);
        tel.setVisibility(View.GONE);
        tev.setVisibility(View.GONE);
        teb.setVisibility(View.GONE);
        tesm.setVisibility(View.GONE);

        LinearLayout lllerror=((LinearLayout) findViewById(R.id.linearLayoutSTACKERROR));
        lllerror.setVisibility(View.GONE);

        try {
            // The trace file is only checked for existence here: if it opens, the error row is
            // shown and the stream is closed at once.
            FileInputStream fis=openFileInput("stack.trace.txt");
            if (fis!=null)
            {
                ((TextView) findViewById(R.id.tverrorstack)).setTextColor(NotificationService.bDarkTheme ? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
                lllerror.setVisibility(View.VISIBLE);
                try { fis.close(); } catch (IOException ce) {}
            }
        } catch (FileNotFoundException e) {

        }

        // Priority order: no notification access, service not running, language unavailable (-1 or
        // -2), enabled while MUTE, then battery optimisation. bError is set only for the first
        // three, so the last two do not hide the special-mode label.
        boolean bError=false;
        if (!NotificationService.hasNotificationAccess(context))
        {
            tes.setText(getResources().getString(R.string.testo_erroraccess_breve));
            tes.setVisibility(View.VISIBLE);
            bError=true;
        }
        else if (!NotificationService.isNotificationServiceRunning())
        {
            tes.setText(getResources().getString(R.string.testo_errorservice_breve));
            tes.setVisibility(View.VISIBLE);
            bError=true;
        }
        else if(NotificationService.languageAvailability==-1 || NotificationService.languageAvailability==-2)
        {
            tel.setVisibility(View.VISIBLE);
            bError=true;
        }
        else
        if (NotificationService.benabled && NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.MUTE)
        {
            // Enabled with media MUTE means notifications would be silent, so the output icon
            // turns orange and the volume label appears.
            imageOutput.setBackgroundColor(0xffff8000);
            tev.setVisibility(View.VISIBLE);
        }
        else
         if (powerManager!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!powerManager.isIgnoringBatteryOptimizations(NotificationService.app_local))
                teb.setVisibility(View.VISIBLE);
        }

        try {
            String sspecialmode[] = NotificationService.getSpecialWarnings(context);

            // Shown only when there is warning text, setup has reached phase 8 and no blocking
            // error is visible; flag "E" in element 2 gives a red background, anything else green.
            if (!sspecialmode[0].equals("") && NotificationService.initial_phase >= 8 && !bError) {
                tesm.setText(getResources().getString(R.string.warning) + ":" + sspecialmode[0]);
                tesm.setVisibility(View.VISIBLE);
                if (sspecialmode[2].equals("E"))
                    tesm.setBackgroundColor(0xffffc0c0);
                else
                    tesm.setBackgroundColor(0xffc0ffc0);

            }
        } catch (Exception e) {
            // A short or null warnings array ends up here and only leaves the label hidden.
            NotificationService.appendLog("BeginnerActivity::refreshSignalspecialmodes:ERROR:" + e.getMessage());
        }
        boolean bBlueoothConnected=false;
        try {
            // getDefaultAdapter() returns null on devices without Bluetooth; the exception is
            // caught and the flag stays false. isEnabled() reports that the adapter is on, not
            // that a device is connected.
            bBlueoothConnected=BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            NotificationService.appendLog("BeginnerActivity::refresh:checkBluetooth:ERROR:" + e.getMessage());
        }
        final ImageButton imageBluetoothButton=(ImageButton)findViewById(R.id.imageBluetoothButton);
        // Icon priority: forced mode "|FORCED|", then "|MUSIC|", then media BLUETOOTH, then
        // adapter on, otherwise the plain icon.
        if (NotificationService.bluetoothForcedMode.equals("|FORCED|"))
        {
            imageBluetoothButton.setImageResource(R.drawable.buttonbluetoothforced);
        }
        else if (NotificationService.bluetoothForcedMode.equals("|MUSIC|"))
        {
            imageBluetoothButton.setImageResource(R.drawable.buttonbluetoothforcedmusic);
        }
        else
            if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTH)
        {
                imageBluetoothButton.setImageResource(R.drawable.buttonbluetoothconnected);
        }
        else if (bBlueoothConnected)
        {
            imageBluetoothButton.setImageResource(R.drawable.buttonbluetoothactive);
        }
        else
            imageBluetoothButton.setImageResource(R.drawable.buttonbluetooth);

        String timeStamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        final TextView statustext = ((TextView) findViewById(R.id.statustext));
        final TextView BTtext = ((TextView) findViewById(R.id.BTtext));

        // While packages are still loading, a progress suffix is appended to the status line; for
        // example, loadingapp 12 of numapps 80 shows "12/80".
        String xx= (NotificationService.gotAllPackages) ? "" : "  \u29c9"+ GetInstalledPackages.loadingapp+"/"+GetInstalledPackages.numapps;
        String acts=context.getResources().getString((NotificationService.benabled)? R.string.app_activated:R.string.app_deactivated);
        String ssleep= (NotificationService.isAppSleeping(context))? " -SLEEP":"";

        // The status line reads: time, activated or deactivated, then sMedia, a sleep marker and
        // the Bluetooth connection text.
        statustext.setText(timeStamp+" "+acts+NotificationService.sMedia+ssleep+NotificationService.isBluetoothConnected(context)+xx);
        // An empty connectedBTs shows nobtconnected and "?" shows unknownbtconnected; any other
        // value is shown as it is.
        BTtext.setText(((NotificationService.connectedBTs.equals(""))? getResources().getString(R.string.nobtconnected):((!NotificationService.connectedBTs.equals("?")) ? NotificationService.connectedBTs:getResources().getString(R.string.unknownbtconnected))) + " "+NotificationService.isBluetoothConnected(context));

        ((CheckBox) findViewById(R.id.enablechk)).setChecked(NotificationService.benabled );

        final  CheckBox gcb=(CheckBox)findViewById(R.id.checkBoxGMail);
        // The app checkboxes are set before the reply icons below, because each icon reads its
        // checkbox's isChecked().
        gcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_gmail ));

        final  CheckBox scb=(CheckBox)findViewById(R.id.checkBoxSMS);
        // The SMS box uses SMS_default_app, so it is unchecked once that name has been cleared to
        // "".
        scb.setChecked(NotificationService.isNotifyingApp(NotificationService.SMS_default_app));

        final  CheckBox wcb=(CheckBox)findViewById(R.id.checkBoxWA);
        wcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_whatsapp));

        final  CheckBox tcb=(CheckBox)findViewById(R.id.checkBoxTLG);
        tcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_telegram));

        final  CheckBox ccb=(CheckBox)findViewById(R.id.checkBoxCalendar);
        ccb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_calendar));

        final  CheckBox Fcb=(CheckBox)findViewById(R.id.checkBoxFacebook);
        Fcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_facebook));

        final  CheckBox dcb=(CheckBox)findViewById(R.id.checkBoxDeskclock);
        dcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_deskclock));

        final  CheckBox icb=(CheckBox)findViewById(R.id.checkBoxInstagram);
        icb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_instagram));

        final  CheckBox Mcb=(CheckBox)findViewById(R.id.checkBoxMessenger);
        Mcb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_messenger));

        final  CheckBox Ycb=(CheckBox)findViewById(R.id.checkBoxYouTube);
        Ycb.setChecked(NotificationService.isNotifyingApp(NotificationService.app_youtube));

        // A reply icon is "on" only when its app box is checked and the preference appname +
        // ".DIRECTREPLY" is true; askforvocalcommands writes that preference.
        try {
            ((ImageView) findViewById(R.id.iconreplyGMail)).setImageResource(gcb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_gmail + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyWA)).setImageResource(wcb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_whatsapp + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyTLG)).setImageResource(tcb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_telegram + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplySMS)).setImageResource(scb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.SMS_default_app + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyMessenger)).setImageResource(Mcb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_messenger + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyFacebook)).setImageResource(Fcb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_facebook + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyYouTube)).setImageResource(Ycb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_youtube + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
            ((ImageView) findViewById(R.id.iconreplyInstagram)).setImageResource(icb.isChecked() ? ((NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationService.app_instagram + ".DIRECTREPLY", false)) ? R.drawable.icon_directreply : R.drawable.icon_directreplyoff) : R.drawable.icon_directreplyoff);
        }
        catch (Exception e)
        {
            // A failed icon update is logged; the remaining widgets below are still refreshed.
            NotificationService.appendLog("BeginnersActivity::refresh:ERROR:"+e.getMessage());
        }

        ((CheckBox) findViewById(R.id.checkBoxLowerMusic)).setChecked(!NotificationService.bdonotchangevolumes);
        ((CheckBox) findViewById(R.id.checkBoxDoNotRepeat)).setChecked(NotificationService.bdonotrepeat);
        ((CheckBox) findViewById(R.id.checkBoxRestoreOnCrash)).setChecked(NotificationService.bRestoreOnCrash);
        ((CheckBox) findViewById(R.id.checkBoxDarkTheme)).setChecked(NotificationService.bDarkTheme);

        ((CheckBox) findViewById(R.id.checkBoxEnqueueTel)).setChecked(NotificationService.bAccodaDuranteTelefonata);
        ((CheckBox) findViewById(R.id.checkBoxWakeupscreen)).setChecked(NotificationService.bWakeupScreenOnNotification);
        ((CheckBox) findViewById(R.id.checkBoxShake)).setChecked(NotificationService.bshake_mode);
        ((CheckBox) findViewById(R.id.checkBoxMediaButton)).setChecked(NotificationService.bheadset_mode);
        ((CheckBox) findViewById(R.id.checkBoxTone)).setChecked(NotificationService.bwarningsound);
        ((CheckBox) findViewById(R.id.checkBoxPrivate)).setChecked(NotificationService.bprivate_mode);
        ((CheckBox) findViewById(R.id.checkBoxSMmode)).setChecked(NotificationService.nOnly_short_messages!=0);
        ((CheckBox) findViewById(R.id.checkBoxWAGroup)).setChecked(NotificationService.bWhatsappGroups);
        final CheckBox WAcb=(CheckBox)findViewById(R.id.checkBoxWAVocal);
        WAcb.setChecked(NotificationService.modeWAvocal !=0);
        // setText replaces the whole label, so the " (Android7+)" suffix is not added again on
        // each refresh.
        WAcb.setText(context.getResources().getString(R.string.opt_wa_vocalenableWA)+" (Android7+)");
        ((CheckBox) findViewById(R.id.checkBoxCallWarn)).setChecked(NotificationService.bwarning_if_phone_call);
        ((CheckBox) findViewById(R.id.checkBoxCallAuto)).setChecked(NotificationService.bAutoReplyToCall);
        ((CheckBox) findViewById(R.id.checkBoxAntiSilente)).setChecked(NotificationService.banti_silent_mode);
        ((CheckBox) findViewById(R.id.checkBoxIconaStato)).setChecked(NotificationService.bStatusIcon);
        // Disabled above SDK 29; the shown code has no call that enables it again.
        if (Build.VERSION.SDK_INT >29) WAcb.setEnabled(false);
        ((CheckBox) findViewById(R.id.checkBoxConfread)).setChecked(NotificationService.bConfirmRead);
        ((CheckBox) findViewById(R.id.checkBoxReply)).setChecked(NotificationService.bDirectReply);
        ((CheckBox) findViewById(R.id.checkBoxMixedMode1)).setChecked(NotificationService.bCommandMixedMode1);
        ((CheckBox) findViewById(R.id.checkBoxMixedMode2)).setChecked(NotificationService.bCommandMixedMode2);


        ((TextView) findViewById(R.id.twlanguage)).setText(TTSService.ttsLanguageCode);


        // Same default as onCreate: with all three modes off, multimedia mode is switched on.
        if (!NotificationService.bForcedMultimediaMode && !NotificationService.bForcedCarStereoMode && !NotificationService.audioProfileSpeakerMode)
            NotificationService.bForcedMultimediaMode=true;

        final RadioButton RadioOutNormal=(RadioButton)findViewById(R.id.RadioOutNormal);
        final RadioButton RadioOutBTCS=(RadioButton)findViewById(R.id.RadioOutBTCS);
        final RadioButton RadioOutSpeaker=(RadioButton)findViewById(R.id.RadioOutSpeaker);
        final CheckBox checkboxAUTO=(CheckBox)findViewById(R.id.checkboxAUTO);
        // All colours are reset before the active modes are highlighted; otherwise a radio
        // highlighted earlier would keep its colour after another mode was chosen.
        RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        checkboxAUTO.setTextColor((NotificationService.bDarkTheme)? getResources().getColor(R.color.listTxtColorD):getResources().getColor(R.color.listTxtColorL));
        // Only RadioOutNormal's checked state is set here; the other two keep whatever their click
        // handlers or onCreate gave them.
        RadioOutNormal.setChecked(NotificationService.bForcedMultimediaMode);
        if (NotificationService.bForcedMultimediaMode)
            RadioOutNormal.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
        if (NotificationService.bForcedCarStereoMode)
            RadioOutBTCS.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);
        if (NotificationService.audioProfileSpeakerMode)
            RadioOutSpeaker.setTextColor((NotificationService.bDarkTheme)? Color.YELLOW:Color.BLUE);

    }

    /**
     * Shows five sliders for the ring, music, alarm, voice-call and Bluetooth SCO streams; moving
     * one changes that stream at once, and OK copies the notification stream's level back to the
     * main volume bar.
     */
    private void manageVolumesDialog()
    {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager there is nothing to show, so the dialog is skipped.
        if (mAudioManager == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = BeginnerActivity.this.getLayoutInflater();
        final View viewVolumes = inflater.inflate(R.layout.option_volumes, null);
        builder.setView(viewVolumes);

        SeekBar mVolumeR = (SeekBar) viewVolumes.findViewById(R.id.volumeRbar);
        final TextView perR = (TextView) viewVolumes.findViewById(R.id.volumeRperc);
        SeekBar mVolumeM = (SeekBar) viewVolumes.findViewById(R.id.volumeMbar);
        final TextView perM = (TextView) viewVolumes.findViewById(R.id.volumeMperc);
        SeekBar mVolumeA = (SeekBar) viewVolumes.findViewById(R.id.volumeAbar);
        final TextView perA = (TextView) viewVolumes.findViewById(R.id.volumeAperc);
        SeekBar mVolumeV = (SeekBar) viewVolumes.findViewById(R.id.volumeVbar);
        final TextView perV = (TextView) viewVolumes.findViewById(R.id.volumeVperc);
        SeekBar mVolumeBT = (SeekBar) viewVolumes.findViewById(R.id.volumeBTbar);
        final TextView perBT = (TextView) viewVolumes.findViewById(R.id.volumeBTperc);

        // The slider units are the stream's own steps, not percent; the label shows the raw step
        // number, for example 7 of a maximum of 15.
        final int maxR=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        mVolumeR.setMax(maxR);
        final int actualR=mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        perR.setText(""+actualR);
        mVolumeR.setProgress(actualR);

        final int maxM=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolumeM.setMax(maxM);
        final int actualM=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        perM.setText(""+actualM);
        mVolumeM.setProgress(actualM);

        final int maxA=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        mVolumeA.setMax(maxA);
        final int actualA=mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        perA.setText(""+actualA);
        mVolumeA.setProgress(actualA);

        final int maxV=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        mVolumeV.setMax(maxV);
        final int actualV=mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        perV.setText(""+actualV);
        mVolumeV.setProgress(actualV);

        final int maxT=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        mVolumeBT.setMax(maxT);
        final int actualT=mAudioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        perBT.setText(""+actualT);
        mVolumeBT.setProgress(actualT);


        mVolumeR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeR=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                // Each move applies the volume silently with flag 0; the same value is applied
                // again on release.
                volumeR=progresValue;
                perR.setText(""+volumeR);
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING,volumeR,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // On release the value is set again, with FLAG_SHOW_UI when the dialog's
                // checkVolume box is ticked, so the system volume panel confirms the final level.
                boolean bPopup = (((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked());
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING,volumeR,(!bPopup)? 0 : AudioManager.FLAG_SHOW_UI);
            }
        });

        mVolumeM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeM=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                volumeM=progresValue;
                perM.setText(""+volumeM);
                // Music stream, same live-then-confirm pattern.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeM,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                boolean bPopup = (((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked());
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeM,(!bPopup)? 0 : AudioManager.FLAG_SHOW_UI);
            }

        });

        mVolumeA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeA=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                volumeA=progresValue;
                perA.setText(""+volumeA);
                // Alarm stream, same pattern.
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,volumeA,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                boolean bPopup = (((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked());
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,volumeA,(!bPopup)? 0 : AudioManager.FLAG_SHOW_UI);
            }
        });

        mVolumeV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeV=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                volumeV=progresValue;
                perV.setText(""+volumeV);
                // Voice-call stream, same pattern.
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,volumeV,0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                boolean bPopup = (((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked());
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,volumeV,(!bPopup)? 0 : AudioManager.FLAG_SHOW_UI);
            }
        });
        mVolumeBT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeBT=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
                volumeBT=progresValue;
                perBT.setText(""+volumeBT);
                // Bluetooth SCO stream, same pattern.
                mAudioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO,volumeBT,0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                boolean bPopup = (((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked());
                mAudioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO,volumeBT,(!bPopup)? 0 : AudioManager.FLAG_SHOW_UI);
            }
        });


        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                                // The percentage is computed as volume times 100, divided by the
                                // maximum in integer maths. For example, 7 of 15 gives 700/15 =
                                // 46%. Multiplying first avoids truncating to 0.
                                NotificationService.volumeNotif=(int)mAudioManager.getStreamVolume(TTSService.NotificationAudio)*100/(int)mAudioManager.getStreamMaxVolume(TTSService.NotificationAudio);
                                ((SeekBar)BeginnerActivity.this.findViewById(R.id.volumebar)).setProgress((int)NotificationService.volumeNotif);
                                ((TextView)BeginnerActivity.this.findViewById(R.id.volumeperc)).setText(NotificationService.volumeNotif+"%");
                                // Saved under the same "volume" key as the main bar.
                                NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
                                // Closes the dialog; changes made by the sliders are not undone.
                                dialog.cancel();
                            }

                        }
        );
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a confirmed result with request code 5 is handled; any other result is ignored and
        // the previous tone is kept.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 5){
                try {
                    // The picker returns a null URI when "silent" is chosen; the resulting
                    // exception stores an empty string, meaning no tone.
                    NotificationService.chosenAdvicetone = ((Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)).toString();
                }catch (Exception e) {
                    NotificationService.chosenAdvicetone = "";
                    NotificationService.appendLog("BeginnersActivity::onActivityResult:ERROR:"+e.getMessage());
                }
                // Saved in both cases, so an empty choice replaces the earlier tone.
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "chosenAdvicetone", NotificationService.chosenAdvicetone);
            }
        }
    }

    // Shows the sections of the guided setup up to the given phase; phase 8 or more shows everything
    public void showDialogElements(int phase,boolean bbutton)
    {
        // Everything is first made visible; each step below then hides one more block and sets the
        // legend for a lower phase, returning at the requested one. Phase 5, for example, passes
        // the widget and vocal-command steps and stops on operating modes.
        ImageButton buttonlegend = ((ImageButton) findViewById(R.id.butAdvancedMode));
        ImageView icon = (ImageView)findViewById(R.id.icon);
        CheckBox enablechk=(CheckBox)findViewById(R.id.enablechk);
        TextView tw0=(TextView)findViewById(R.id.tw0);
        ScrollView sv=(ScrollView) findViewById(R.id.scrollview);

        LinearLayout linearLayoutSELFTEST=(LinearLayout)findViewById(R.id.linearLayoutSELFTEST);
        LinearLayout linearLayoutSTACKERROR=(LinearLayout)findViewById(R.id.linearLayoutSTACKERROR);
        LinearLayout linearLayoutLANGUAGE=(LinearLayout)findViewById(R.id.linearLayoutLANGUAGE);
        LinearLayout linearLayoutTW1=(LinearLayout)findViewById(R.id.linearLayoutTW1);
        LinearLayout linearLayoutM1=(LinearLayout)findViewById(R.id.linearLayoutM1);
        LinearLayout linearLayoutM2=(LinearLayout)findViewById(R.id.linearLayoutM2);
        LinearLayout linearLayoutM3=(LinearLayout)findViewById(R.id.linearLayoutM3);
        LinearLayout linearLayoutM4=(LinearLayout)findViewById(R.id.linearLayoutM4);
        LinearLayout linearLayoutM5=(LinearLayout)findViewById(R.id.linearLayoutM5);
        LinearLayout linearLayoutTW2=(LinearLayout)findViewById(R.id.linearLayoutTW2);
        LinearLayout linearLayoutRG=(LinearLayout)findViewById(R.id.linearLayoutRG);
        LinearLayout linearLayoutR4=(LinearLayout)findViewById(R.id.linearLayoutR4);
        TextView tw3=(TextView)findViewById(R.id.tw3);
        LinearLayout linearLayoutMD1=(LinearLayout)findViewById(R.id.linearLayoutMD1);
        LinearLayout linearLayoutMD2=(LinearLayout)findViewById(R.id.linearLayoutMD2);
        LinearLayout linearLayoutMD3=(LinearLayout)findViewById(R.id.linearLayoutMD3);
        LinearLayout linearLayoutMD4=(LinearLayout)findViewById(R.id.linearLayoutMD4);
        LinearLayout linearLayoutMD5=(LinearLayout)findViewById(R.id.linearLayoutMD5);
        LinearLayout linearLayoutMD6=(LinearLayout)findViewById(R.id.linearLayoutMD6);
        LinearLayout linearLayoutMD7=(LinearLayout)findViewById(R.id.linearLayoutMD7);
        LinearLayout linearLayoutMD8=(LinearLayout)findViewById(R.id.linearLayoutMD8);
        LinearLayout linearLayoutMD9=(LinearLayout)findViewById(R.id.linearLayoutMD9);
        TextView tw4=(TextView)findViewById(R.id.tw4);
        LinearLayout linearLayoutCV=(LinearLayout)findViewById(R.id.linearLayoutCV);
        LinearLayout linearLayoutCV2=(LinearLayout)findViewById(R.id.linearLayoutCV2);
        TextView tw35=(TextView)findViewById(R.id.tw35);
        LinearLayout linearLayoutWDG=(LinearLayout)findViewById(R.id.linearLayoutWDG);
        TextView titlelegend = (TextView)findViewById(R.id.titlelegend);
        TextView ll = (TextView)findViewById(R.id.legend);
        ImageView iml = (ImageView)findViewById(R.id.imageIcon);
        Button buttonlegend2 = (Button) findViewById(R.id.buttonlegend);

        buttonlegend.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
        enablechk.setVisibility(View.VISIBLE);
        tw0.setVisibility(View.VISIBLE);
        linearLayoutSELFTEST.setVisibility(View.VISIBLE);
        linearLayoutSTACKERROR.setVisibility(View.VISIBLE);
        linearLayoutLANGUAGE.setVisibility(View.VISIBLE);
        linearLayoutTW1.setVisibility(View.VISIBLE);
        linearLayoutM1.setVisibility(View.VISIBLE);
        linearLayoutM2.setVisibility(View.VISIBLE);
        linearLayoutM3.setVisibility(View.VISIBLE);
        linearLayoutM4.setVisibility(View.VISIBLE);
        linearLayoutM5.setVisibility(View.VISIBLE);
        linearLayoutTW2.setVisibility(View.VISIBLE);
        linearLayoutRG.setVisibility(View.VISIBLE);
        linearLayoutR4.setVisibility(View.VISIBLE);
        tw3.setVisibility(View.VISIBLE);
        linearLayoutMD1.setVisibility(View.VISIBLE);
        linearLayoutMD2.setVisibility(View.VISIBLE);
        linearLayoutMD3.setVisibility(View.VISIBLE);
        linearLayoutMD4.setVisibility(View.VISIBLE);
        linearLayoutMD5.setVisibility(View.VISIBLE);
        linearLayoutMD6.setVisibility(View.VISIBLE);
        linearLayoutMD7.setVisibility(View.VISIBLE);
        linearLayoutMD8.setVisibility(View.VISIBLE);
        linearLayoutMD9.setVisibility(View.VISIBLE);
        tw4.setVisibility(View.VISIBLE);
        linearLayoutCV.setVisibility(View.VISIBLE);
        linearLayoutCV2.setVisibility(View.VISIBLE);
        tw35.setVisibility(View.VISIBLE);
        linearLayoutWDG.setVisibility(View.VISIBLE);
        titlelegend.setVisibility(View.VISIBLE);
        iml.setVisibility(View.VISIBLE);
        ll.setVisibility(View.VISIBLE);


        titlelegend.setText(getResources().getString(R.string.beginner_title));
        ll.setText(R.string.beginner_legend);
        iml.setImageResource(R.drawable.legend_advsettings2);
        // The next button is hidden at phase 8 or more; below that it is shown for every phase
        // except 0, where bbutton decides.
        buttonlegend2.setVisibility(View.GONE);
        // Setup finished: all sections stay visible and the beginner legend is shown.
        if (phase>=8) return;
        buttonlegend2.setVisibility(View.VISIBLE);

        titlelegend.setText("WIDGET");
        iml.setImageResource(R.drawable.legend_widget);
        String caps=getResources().getString(R.string.help_item_widget_text);
        // Same "###" split as the language help: only the text after the marker is shown.
        caps=caps.substring(caps.indexOf("###")+3);
        ll.setText(caps);
        // Each step posts its own scroll; the layout changes between steps, but all posted scrolls
        // run after this method returns.
        scrollViewToBottom(sv);
        if (phase==7) return;

        linearLayoutWDG.setVisibility(View.GONE);
        tw35.setVisibility(View.GONE);
        // From phase 6 down, the advanced-mode button is hidden.
        buttonlegend.setVisibility(View.GONE);
        titlelegend.setText(getResources().getString(R.string.help_item_vocalcommandsM));
        iml.setImageResource(R.drawable.legend_vocalcommands);
        ll.setText(getResources().getString(R.string.hint_text_vocal_commands));
        scrollViewToBottom(sv);
        if (phase==6) return;

        linearLayoutCV.setVisibility(View.GONE);
        linearLayoutCV2.setVisibility(View.GONE);
        tw4.setVisibility(View.GONE);
        titlelegend.setText(getResources().getString(R.string.sep_modes));
        iml.setImageResource(R.drawable.legend_operatingmodes);
        ll.setText(getResources().getString(R.string.hint_text_operating_modes));
        scrollViewToBottom(sv);
        if (phase==5) return;
        tw3.setVisibility(View.GONE);
        linearLayoutMD1.setVisibility(View.GONE);
        linearLayoutMD2.setVisibility(View.GONE);
        linearLayoutMD3.setVisibility(View.GONE);
        linearLayoutMD4.setVisibility(View.GONE);
        linearLayoutMD5.setVisibility(View.GONE);
        linearLayoutMD6.setVisibility(View.GONE);
        linearLayoutMD7.setVisibility(View.GONE);
        linearLayoutMD8.setVisibility(View.GONE);
        linearLayoutMD9.setVisibility(View.GONE);

        titlelegend.setText(getResources().getString(R.string.bluetoothOUTPUT));
        iml.setImageResource(R.drawable.legend_bluetoothmodes);
        ll.setText(getResources().getString(R.string.hint_text_bluetooth));
        scrollViewToBottom(sv);
        if (phase==4) return;

        linearLayoutTW2.setVisibility(View.GONE);
        linearLayoutRG.setVisibility(View.GONE);
        linearLayoutR4.setVisibility(View.GONE);

        titlelegend.setText(getResources().getString(R.string.sep_notifications));
        iml.setImageResource(R.drawable.legend_notificationsfromapps);
        ll.setText(getResources().getString(R.string.hint_text_apps));
        scrollViewToBottom(sv);

        if (phase==3) return;

        // Phase 1 and below hide the app rows, leaving the language and enable sections.
        linearLayoutTW1.setVisibility(View.GONE);
        linearLayoutM1.setVisibility(View.GONE);
        linearLayoutM2.setVisibility(View.GONE);
        linearLayoutM3.setVisibility(View.GONE);
        linearLayoutM4.setVisibility(View.GONE);
        linearLayoutM5.setVisibility(View.GONE);

        titlelegend.setText(getResources().getString(R.string.language_text));
        iml.setImageResource(R.drawable.legend_languages);
        ll.setText(getResources().getString(R.string.legend_speech_text));
        scrollViewToBottom(sv);
        if (phase==2) return;

        // Phase 0 and below also hide the language block; negative phases behave like 0.
        tw0.setVisibility(View.GONE);
        linearLayoutLANGUAGE.setVisibility(View.GONE);

        titlelegend.setText(getResources().getString(R.string.opt_enable));
        iml.setImageResource(R.drawable.legend_enabledisable);
        ll.setText(R.string.opt_enable_message);
        scrollViewToBottom(sv);
        if (phase==1) return;

        linearLayoutSELFTEST.setVisibility(View.GONE);
        linearLayoutSTACKERROR.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        enablechk.setVisibility(View.GONE);
        ll.setVisibility(View.GONE);
        titlelegend.setVisibility(View.GONE);
        iml.setVisibility(View.GONE);

        ll.setText(R.string.startup_request);
        // At phase 0 the next button is shown only when check_current_phase found battery
        // optimisation not yet ignored.
        if (bbutton)
            buttonlegend2.setVisibility(View.VISIBLE);
        else
            buttonlegend2.setVisibility(View.GONE);

        ll.setVisibility(View.GONE);

    }

    /**
     * Posting to the view's queue delays the scroll until after the current layout pass, so newly
     * shown sections count toward the scroll range.
     */
    private void scrollViewToBottom(final ScrollView sv)
    {
        sv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 10000 pixels is more than the content needs; ScrollView caps the scroll at
                    // its end.
                    sv.smoothScrollBy(0, 10000);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Back does not close this tab: it is ignored while nOptionStack is above 0, and otherwise
     * switches the host to tab 0 and shows a hint.
     */
    @Override
    public void onBackPressed()
    {
        if (NotificationService.nOptionStack>0) return;

        try {
            TabHostActivity.switchTab(0);
            String sartTemplate=getResources().getString(R.string.home_request);
            Toast.makeText(context, sartTemplate, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            NotificationService.appendLog("BeginnerActivity::onBackPressed:ERRORONCLOSE:"+e.getMessage());
        }
    }

    /**
     * Asks whether to enable reading confirmation and direct reply for appname; Yes sets both
     * appname-based preferences true, No sets both false, and either answer redraws so the reply
     * icons update.
     */
    private void askforvocalcommands(final Activity a,final String appname)
    {

        // Strings come from the application context, while the dialog is built on the activity a,
        // which a window needs.
        final Context CustomAppContext=a.getApplicationContext();
        NotificationService.appendLog("BeginnerActivity::askforvocalcommands:appname:"+appname);
        String sRequest=CustomAppContext.getResources().getString(R.string.askconfirmationCDLDR);
        String sYes=CustomAppContext.getResources().getString(R.string.yyes);
        String sNo=CustomAppContext.getResources().getString(R.string.nno);

        try {
            // Not cancelable, so one of the two answers is always written; show() returns at once,
            // so the caller goes on before the answer.
            new AlertDialog.Builder(a)
                    .setMessage(sRequest)
                    .setCancelable(false)
                    .setPositiveButton(sYes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int m)
                        {
                            // Writes through the static context; the key is the package name plus
                            // ".READINGCONFIRMATION" or ".DIRECTREPLY", the same form refresh()
                            // reads.
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname + ".READINGCONFIRMATION", true);
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname + ".DIRECTREPLY", true);
                            BeginnerActivity.this.refresh();
                        }
                    })
                    .setNegativeButton(sNo, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int m) {

                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname + ".READINGCONFIRMATION", false);
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname + ".DIRECTREPLY", false);
                            BeginnerActivity.this.refresh();
                        }

                    })
                    .show();
        }
        catch (Exception e)
        {
            // The log tag names NotificationService, but the failure happened in this activity's
            // dialog.
            NotificationService.appendLog("NotificationService::askforvocalcommands:ERROR:"+e.getMessage());
        }
    }

}
