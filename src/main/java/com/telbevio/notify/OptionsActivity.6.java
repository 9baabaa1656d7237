package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class OptionsActivity extends Activity {

    private static Context context;
    private static CustomOptionsAdapter adapter;
    ListView list;
    /**
     * Scroll position of the list, put back when returning from a sub-level.
     */
    private int listOriginalIndex = 0;
    private int listOriginalTop = 0;
    /**
     * Shown as the only spinner entry when no backup or java file exists yet.
     */
    public String defaultconffilename;

    /**
     * Only the first notifying app with APPCALLWARNING set gets the new text, because the loop
     * stops after it.
     */
    private void changeTextInPhoneApp(Context context, String newWarningText) {
        for (int j = 0; j < SettingApps.installedApps.size(); j++) {
            String pname = SettingApps.installedApps.get(j).pname;
            if (!NotificationService.isNotifyingApp(pname))
                continue;

            if (!NotificationService.storedPreferences.getPreferenceBooleanVariable(context, pname + ".APPCALLWARNING", false)) {
                continue;
            }

            NotificationService.storedPreferences.setPreferenceStringVariable(context, pname + ".VOC", newWarningText);
            break;
        }
    }

    private void checkForExternalConfigSaving(final Context contextLocal) {
        // When external saving is off, or the platform or target SDK is below the thresholds, the
        // read/write permission help is shown instead of the warning.
        if (!NotificationService.bConfigurationsAreSavedExternally || Build.VERSION.SDK_INT < 29 || NotificationService.targetSdkVersion < 30) {
            int idx = 0;
            // Finds the position of the read/write permission entry in the help items. If it is
            // absent, idx ends at items.length.
            while (idx < ActivityHelpTool.items.length && ActivityHelpTool.items[idx] != R.string.help_item_PERMESSI_READ_WRITE) {
                idx++;
            }
            ActivityHelpTool.prev_index = 0;
            ActivityHelpTool.checkHelpDialogue(OptionsActivity.context, idx, true);
            return;
        }

        android.app.AlertDialog.Builder oDialog = new android.app.AlertDialog.Builder(getCustomAppContext());
        TextView oTextView = new TextView(this);
        oTextView.setText(getResources().getString(R.string.warning_no_external_saving));
        oTextView.setPadding(16, 16, 8, 0);
        oDialog.setView(oTextView).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationService.bConfigurationsAreSavedExternally = false;
                        NotificationService.storedPreferences.setPreferenceBooleanVariable(contextLocal,
                                "bConfigurationsAreSavedExternally", NotificationService.bConfigurationsAreSavedExternally);
                    }
                }).
                setCancelable(false).
                setTitle(getResources().getString(R.string.opt_backupandreload)).
                create().show();
    }

    private void showPeriodsListDialog(final ArrayList<NotificationService.CALENDAR> periods,  final String jsonName) {
        android.app.AlertDialog.Builder oDialog = new android.app.AlertDialog.Builder(this);
        oDialog.setTitle(getResources().getString(R.string.opt_ripososelection));
        // One extra slot holds the "add rule" entry. After the loop n equals periods.size(), so
        // that entry's index is the one showPeriodDialog treats as a new period.
        String[] items = new String[periods.size()+1];
        boolean[] items_checkbox = new boolean[periods.size()+1];
        int n;
        // times are stored as hour*100+minute
        for(n=0; n < periods.size(); n++) {
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
            String[] weekDays = dfs.getShortWeekdays();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yy", Locale.getDefault());
            Date date1 = new Date(periods.get(n).dateST);
            Date date2 = new Date(periods.get(n).dateET);
            String dailyperiod = "";
            // getShortWeekdays() is indexed by the Calendar day constants, which start at 1. d1 is
            // Sunday through d7 Saturday.
            dailyperiod += (periods.get(n).d1 ? weekDays[Calendar.SUNDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d2 ? weekDays[Calendar.MONDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d3 ? weekDays[Calendar.TUESDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d4 ? weekDays[Calendar.WEDNESDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d5 ? weekDays[Calendar.THURSDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d6 ? weekDays[Calendar.FRIDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d7 ? weekDays[Calendar.SATURDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            // Times are hour*100+minute, so start 2130 shows as "21:30" and 705 as "07:05".
            items[n] = String.format(Locale.getDefault(), "%02d", periods.get(n).start/100)+":"+String.format(Locale.getDefault(), "%02d", periods.get(n).start%100) +
                    " - "+
                    String.format(Locale.getDefault(), "%02d", periods.get(n).end/100)+":"+String.format(Locale.getDefault(), "%02d", periods.get(n).end%100)+
                    "\n"+dateFormat.format(date1)+" - "+dateFormat.format(date2)+
                    "\n"+dailyperiod
                    + (jsonName.equals("jsonConfigPeriods") ? "\n"+periods.get(n).name : "")
                    +"\n------------------------------";
            items_checkbox[n] = periods.get(n).enabled;
        }

        items[n] = getResources().getString(R.string.add_rule_message);
        oDialog.setMultiChoiceItems(items, items_checkbox /*checkedItems*/, new DialogInterface.OnMultiChoiceClickListener() {

            // Ticking a box does not change enabled directly. Any click opens the editor for that
            // index, and the list dialog closes.
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                showPeriodDialog(which, jsonName, periods);
                dialog.dismiss();
            }
        });

        // add ok button
        oDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = NotificationService.sleepPeriods.size()+" "+
                        ((NotificationService.sleepPeriods.size() > 1) ? context.getResources().getString(R.string.rules_message):context.getResources().getString(R.string.rule_message));
                StoredPreferences.writeLogData(context, "SETOPTION",
                        NotificationService.OPTIONS.SLEEPSELECTION+":"+s+";"+context.getResources().getString(NotificationService.OPTIONS.SLEEPSELECTION.option_text));
                dialog.dismiss();
            }
        });
        // create dialog
        oDialog.create().show();
    }

    private void addVariableBlockToEditbox(View dialogTimer, String varText) {
        View focused_editText = dialogTimer.findFocus();
        // Inserts only when the value field itself has focus. Other focused views are left alone.
        if (focused_editText == dialogTimer.findViewById(R.id.editValue)) {
            EditText edittextObj = (EditText) focused_editText;
            int idx = edittextObj.getSelectionStart();
            String s = edittextObj.getText().toString();
            // Inserted at the cursor and the cursor is moved past it, e.g. "ab" with cursor 1 and
            // "X" gives "aXb" with cursor 2.
            edittextObj.setText(s.substring(0,idx)+varText+s.substring(idx));
            edittextObj.setSelection(idx + varText.length());
        }
    }

    /**
     * Opens the editor for one period. An nItem below periods.size() edits that entry. Any other
     * index builds a new one from the defaults below and appends it only when OK is pressed.
     */
    private void showPeriodDialog(final int nItem, final String jsonName, final ArrayList<NotificationService.CALENDAR> periods) {
        NotificationService.CALENDAR calendar = null;
        boolean enabled = true;
        // Defaults 21:00 to 07:00, a span that crosses midnight.
        int start  = 2100;
        int end    = 700;
        // GregorianCalendar months are zero-based, so 0 is January and 11 is December. The time is
        // in the default time zone.
        long dateST = new GregorianCalendar(2018, 0, 1,  0,  0,  0).getTime().getTime();
        long dateET = new GregorianCalendar(2099, 11, 31, 23, 59, 59).getTime().getTime();
        boolean d1 = true;
        boolean d2 = true;
        boolean d3 = true;
        boolean d4 = true;
        boolean d5 = true;
        boolean d6 = true;
        boolean d7 = true;
        String callfile = "";

        boolean b24h = true;

        // an existing period is edited, otherwise a new one is created with the defaults above
        if (nItem < periods.size()) {
            calendar = periods.get(nItem);
            start = calendar.start;
            end   = calendar.end;
            dateST = calendar.dateST;
            dateET = calendar.dateET;
            enabled = calendar.enabled;
            d1 = calendar.d1;
            d2 = calendar.d2;
            d3 = calendar.d3;
            d4 = calendar.d4;
            d5 = calendar.d5;
            d6 = calendar.d6;
            d7 = calendar.d7;
            callfile = calendar.name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogTimer = inflater.inflate(R.layout.option_riposo_dialog, null);
        builder.setView(dialogTimer);

        TextView itemName = (TextView) dialogTimer.findViewById(R.id.textView0);
        TextView iInfoText = (TextView) dialogTimer.findViewById(R.id.textValue);
        Spinner spinner = (Spinner) dialogTimer.findViewById(R.id.spinnerFile);
        // Passing a non-java option ID makes the spinner list .txt files. If none exist, the
        // spinner gets no adapter and the loop below finds nothing.
        reloadFilesListInSpinner(NotificationService.OPTIONS.CHANGECONFIGSELECTION.ID, spinner);
        for(int i=0; i<spinner.getCount();i++) {
            if (spinner.getItemAtPosition(i).toString().equals(callfile)) {
                spinner.setSelection(i);
                break;
            }
        }

        // The file spinner and its info text are made visible only for lists other than the sleep
        // periods.
        if (!jsonName.equals("jsonSleepPeriods")) {
            itemName.setText(getResources().getString(R.string.opt_configbutton));
            iInfoText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }

        Switch switchView = (Switch) dialogTimer.findViewById(R.id.checkEnable);
        switchView.setChecked(enabled);

        TimePicker timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeST);
        timePicker.setIs24HourView(b24h);
        timePicker.setCurrentHour(start/100);
        timePicker.setCurrentMinute(start%100);

        timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeET);
        timePicker.setIs24HourView(b24h);
        timePicker.setCurrentHour(end/100);
        timePicker.setCurrentMinute(end%100);

        DatePicker datePicker = (DatePicker) dialogTimer.findViewById(R.id.datePickerST);
        DatePicker datePickerET = (DatePicker) dialogTimer.findViewById(R.id.datePickerET);

        Calendar my_calendar_selected = Calendar.getInstance();
        my_calendar_selected.setTime(new Date(dateST));
        datePicker.updateDate(my_calendar_selected.get(Calendar.YEAR), my_calendar_selected.get(Calendar.MONTH), my_calendar_selected.get(Calendar.DAY_OF_MONTH));
        my_calendar_selected.setTime(new Date(dateET));
        datePickerET.updateDate(my_calendar_selected.get(Calendar.YEAR), my_calendar_selected.get(Calendar.MONTH), my_calendar_selected.get(Calendar.DAY_OF_MONTH));

        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String[] weekDays = dfs.getShortWeekdays();
        int[] ids = {R.id.cbDay1, R.id.cbDay2, R.id.cbDay3, R.id.cbDay4, R.id.cbDay5, R.id.cbDay6, R.id.cbDay7};
        for(int i = 0; i < ids.length; i++) {
            CheckBox cb = (CheckBox) dialogTimer.findViewById(ids[i]);
            // Index i+1 because entry 0 of getShortWeekdays() is unused. So cbDay1 is Sunday,
            // matching d1.
            cb.setText(weekDays[i+1].toUpperCase(Locale.getDefault()).substring(0,1));
        }
        CheckBox cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay1);
        cb.setChecked(d1);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay2);
        cb.setChecked(d2);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay3);
        cb.setChecked(d3);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay4);
        cb.setChecked(d4);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay5);
        cb.setChecked(d5);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay6);
        cb.setChecked(d6);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay7);
        cb.setChecked(d7);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // read the dialog values into the period
                Spinner spinner = (Spinner) dialogTimer.findViewById(R.id.spinnerFile);
                Switch switchView = (Switch) dialogTimer.findViewById(R.id.checkEnable);
                boolean enabled = switchView.isChecked();
                TimePicker timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeST);
                int start = timePicker.getCurrentHour()*100+timePicker.getCurrentMinute();
                timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeET);
                int end   = timePicker.getCurrentHour()*100+timePicker.getCurrentMinute();
                NotificationService.appendLog("OptionsActivity::optiondialog:riposo_starttime:"+ start + ", riposo_endtime"+end);

                long dateST = getDateFromDatePicker((DatePicker) dialogTimer.findViewById(R.id.datePickerST), false).getTime();
                long dateET = getDateFromDatePicker((DatePicker) dialogTimer.findViewById(R.id.datePickerET), true).getTime();

                int[] ids = {R.id.cbDay1, R.id.cbDay2, R.id.cbDay3, R.id.cbDay4, R.id.cbDay5, R.id.cbDay6, R.id.cbDay7};
                boolean d1 = ((CheckBox) dialogTimer.findViewById(ids[0])).isChecked();
                boolean d2 = ((CheckBox) dialogTimer.findViewById(ids[1])).isChecked();
                boolean d3 = ((CheckBox) dialogTimer.findViewById(ids[2])).isChecked();
                boolean d4 = ((CheckBox) dialogTimer.findViewById(ids[3])).isChecked();
                boolean d5 = ((CheckBox) dialogTimer.findViewById(ids[4])).isChecked();
                boolean d6 = ((CheckBox) dialogTimer.findViewById(ids[5])).isChecked();
                boolean d7 = ((CheckBox) dialogTimer.findViewById(ids[6])).isChecked();

                NotificationService.CALENDAR calendar;
                // nItem is checked again here because the list may have changed since the dialog
                // was built. The new object is filled from the same values that are assigned again
                // just below.
                if (nItem < periods.size()) {
                    calendar = periods.get(nItem);
                }
                else {
                    calendar = new NotificationService.CALENDAR(enabled, start, end, dateST, dateET, d1, d2, d3, d4, d5, d6, d7, "");
                    periods.add(calendar);
                }
                calendar.enabled = enabled;
                calendar.start = start;
                calendar.end   = end;
                calendar.dateST = dateST;
                calendar.dateET = dateET;
                calendar.d1 = d1;
                calendar.d2 = d2;
                calendar.d3 = d3;
                calendar.d4 = d4;
                calendar.d5 = d5;
                calendar.d6 = d6;
                calendar.d7 = d7;
                // getSelectedItem() returns null when the spinner has no items, and the exception
                // is swallowed. The name then stays as it was, which is "" for a new period.
                try {
                    calendar.name = spinner.getSelectedItem().toString();
                } catch (Exception ignored) {
                }
                NotificationService.updatePeriodsInJson(context, periods, jsonName);
                // update list view
                populateOptions();
                // The list is saved and the options view rebuilt before the list dialog reopens,
                // so both show the edited period.
                showPeriodsListDialog(periods, jsonName);
            }
        });
        // create "negative" button (...the one that closes the dialog)
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showPeriodsListDialog(periods, jsonName);
            }
        });
        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete on a new, unsaved period removes nothing, but the unchanged list is still
                // saved and the list dialog is shown again.
                if (nItem < periods.size()) {
                    periods.remove(nItem);
                }
                dialog.cancel();
                NotificationService.updatePeriodsInJson(context, periods, jsonName);
                showPeriodsListDialog(periods, jsonName);
            }
        });
        // create dialog
        builder.create().show();
    }

    public static Date getDateFromDatePicker(DatePicker datePicker, boolean endOfDay){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        // Calendar.set does not touch MILLISECOND, so the result keeps the milliseconds of the
        // moment this runs.
        Calendar calendar = Calendar.getInstance();
        // The end date is taken at 23:59:59 so that the last picked day is still inside the range.
        calendar.set(year, month, day, endOfDay ? 23:0, endOfDay ? 59:0, endOfDay ? 59:0);

        return calendar.getTime();
    }

    /**
     * Fills the spinner with file names from the backup directory, without the extension: .java
     * for the java-code option, .txt otherwise.
     */
    private void reloadFilesListInSpinner(final int itemID, Spinner spinner) {
        try {
            final String configFormat;
            String[] files = null;
            if (itemID == NotificationService.OPTIONS.EDITJAVACODE.ID) {
                configFormat = ".java";
            }
            else {
                configFormat = ".txt";
            }
            File f = NotificationService.getConfigurationDirectory(context, NotificationService.backupDirName);
            FileFilter fileFilter = new FileFilter()
            {
                public boolean accept(File file)
                {
                    return file.getPath().endsWith(configFormat);
                }
            };
            // listFiles returns null when the directory cannot be read. That is handled like an
            // empty directory.
            File[] allfiles = f.listFiles(fileFilter);
            if (allfiles != null && allfiles.length > 0) {
                files = new String[allfiles.length];
                for (int i = 0; i < allfiles.length; i++) {
                    files[i] = allfiles[i].getName().replace(configFormat, "");
                }
            }
            else {
                // With no matching files, only backup and java-code fall back to
                // defaultconffilename. Other options return and leave the spinner's current
                // adapter in place.
                if (itemID == NotificationService.OPTIONS.BACKUPSETTINGS.ID || itemID == NotificationService.OPTIONS.EDITJAVACODE.ID) {
                    files = new String[1];
                    files[0] = defaultconffilename;
                }
                else {
                    return;
                }
            }
            // Creating adapter for spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, files);

            // Drop down layout style - list view with radio button
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(adapter);

        } catch (Exception e) {
            NotificationService.appendLog("OptionsActivity::reloadFilesListInSpinner:ERROR:"+e.getMessage());
        }
    }

    private void saveJavaFileAndOptionsFromEditView(
            String itemName,
            boolean enabled,
            boolean enabledOnTimer,
            boolean enabledOnMsg,
            boolean enabledOnCall,
            boolean enabledOnBluetooth,
            boolean enabledOnActivity,
            String itemText) {

        // log
        NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView("+itemName+" > "+itemText+")");
        try {
            File f = NotificationService.getConfigurationDirectory(context, NotificationService.backupDirName);

            // target java file
            File javafile = new File(f, itemName + ".java");

            // drop the old entry of this item from the ';'-separated list
            if (!NotificationService.javaCodeFilename.contains(";")) {
                NotificationService.javaCodeFilename = "";
            }
            int i = NotificationService.javaCodeFilename.indexOf(itemName + ":");
            if (i >= 0) {
                int e = NotificationService.javaCodeFilename.indexOf(";", i);
                NotificationService.javaCodeFilename = NotificationService.javaCodeFilename.replace(
                        NotificationService.javaCodeFilename.substring(i, e + 1), "");
            }
            // New entry goes in front of the list, e.g. itemName "alarm", enabled, timer only,
            // gives "alarm:enabled:onTimer:;".
            NotificationService.javaCodeFilename =
                    itemName+":"+
                            (enabled ? "enabled:" : "disabled:")+
                            (enabledOnTimer ? "onTimer:" : "")+
                            (enabledOnMsg ? "onMessage:" : "")+
                            (enabledOnCall ? "onPhoneCall:" : "")+
                            (enabledOnBluetooth ? "onBluetooth:;" : "")+
                            (enabledOnActivity ? "onActivity:;" : ";")+
                            NotificationService.javaCodeFilename;

            // The preference is stored before the file is written, so a failed write below leaves
            // the new entry saved with the old or missing file.
            NotificationService.storedPreferences.setPreferenceStringVariable(context, "javaCodeFilename", NotificationService.javaCodeFilename);
            NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView:javaCodeFilename="+NotificationService.javaCodeFilename);

            try {
                FileWriter fw = new FileWriter(javafile);
                fw.append(itemText);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView():ERROR:" + e.getMessage());
            }
        }
        catch(Exception e) {
            NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView():ERROR0:" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves everything as it was.
        if (resultCode == Activity.RESULT_OK) {
            // ringtone picker result
            if (requestCode == 5) {
                try {
                    // A missing extra makes uri null. The catch then clears the chosen tone, and
                    // the empty value is still stored below.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    NotificationService.chosenAdvicetone = uri.toString();
                    StoredPreferences.writeLogData(context, "SETOPTION",
                            NotificationService.OPTIONS.WARNTONESELECTION+":"+NotificationService.chosenAdvicetone+";"+context.getResources().getString(NotificationService.OPTIONS.WARNTONESELECTION.option_text));
                } catch (Exception e) {
                    NotificationService.chosenAdvicetone = "";
                    NotificationService.appendLog("OptionsActivity::onActivityResult:ERROR:"+e.getMessage());
                }
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "chosenAdvicetone", NotificationService.chosenAdvicetone);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A positive nOptionStack means a sub-level is shown. Back goes to the level saved last in
        // optionList and restores the scroll position.
        if (NotificationService.nOptionStack > 0) {
            NotificationService.nOptionStack = (NotificationService.optionList.size() > 0) ? NotificationService.optionList.get(NotificationService.optionList.size()- 1) : 0;
            NotificationService.optionList.remove(NotificationService.optionList.size()-1);
            populateOptions();
            list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
        }
        else {
            // At the top level, back switches to the first tab instead of closing the activity.
            try {
                TabHostActivity.switchTab(0);
                String HOME_STATUS = getResources().getString(R.string.home_request);
                Toast.makeText(context, HOME_STATUS, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                NotificationService.appendLog("OptionsActivity::onBackPressed:ERRORONCLOSE:" + ex.getMessage());
            }
        }
    }
}
