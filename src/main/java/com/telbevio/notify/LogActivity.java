/*
 * Shows the shared log text NotificationService.listaLog as a list, one row per non-blank line,
 * filtered by NotificationService.typeLog. Toolbar buttons toggle logging, cycle the filter, clear
 * the log after confirmation, or save it to a timestamped text file. Each action stores its
 * setting and then calls populateLogList. That method rebuilds modelList in place, and the adapter
 * shows the result. Each log line is split on semicolons: field 1 is the category and row name,
 * and fields 0, 2 and an optional 3 form the row's detail text.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogActivity extends Activity 
{
	ArrayList<Model> modelList;
	CustomListAdapter adapter;
	ListView list;
	/**
	 * Indexed by typeLog: 0 shows all rows, and 1 to 5 select CONFIG, AUTO-, SETOPTION, BLUETOOTH
	 * and ERROR rows, matching the filter in populateLogList.
	 */
	int[] iconlogtype=new int[]{
		    R.drawable.icon_log_all,
		    R.drawable.icon_log_config,
		    R.drawable.icon_log_auto,
		    R.drawable.icon_log_setoption,
		    R.drawable.icon_log_bluetooth,
		    R.drawable.icon_log_error};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_log);
		final ImageButton butQuit = (ImageButton)findViewById(R.id.butquit);
		final ImageButton buttonLogEnable = (ImageButton)findViewById(R.id.buttonLogEnable);
    	final ImageButton buttonLogType = (ImageButton)findViewById(R.id.buttonLogType);
    	final ImageButton buttonDelete = (ImageButton)findViewById(R.id.buttonDelete);
    	final ImageButton buttonSaveMessages = (ImageButton)findViewById(R.id.buttonSaveMessages);
    	
    	butQuit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
         		finish();
	        }
        });
    	buttonLogEnable.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View arg0){ 
            	// The flag is flipped, stored and recorded with writeLogData before the list is
            	// rebuilt.
            	NotificationService.logEnabled=!NotificationService.logEnabled;
        		NotificationService.storedPreferences.setPreferenceBooleanVariable(
        				LogActivity.this, "logEnabled", NotificationService.logEnabled);
        		buttonLogEnable.setImageResource(NotificationService.logEnabled? R.drawable.icon_log :  R.drawable.icon_nolog);
        		StoredPreferences.writeLogData(LogActivity.this, "SETOPTION","LOGENABLE:"+
            			NotificationService.logEnabled+";"+
            			getResources().getString(R.string.hint_button_notif_logmessages));
		    	populateLogList();
            } 
       	}); 
    	buttonLogType.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View arg0){ 
            	// Cycles the filter through 0 to 5 and wraps, so 5 becomes 6 and is reset to 0.
            	NotificationService.typeLog++;
            	if (NotificationService.typeLog>=iconlogtype.length) NotificationService.typeLog=0;
            	buttonLogType.setImageResource(iconlogtype[NotificationService.typeLog]);
        		NotificationService.storedPreferences.setPreferenceIntVariable(
        				LogActivity.this, "typeLog", NotificationService.typeLog);
		    	populateLogList();
            }
        }); 
    	buttonDelete.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View arg0){ 
				AlertDialog.Builder builder2 = new AlertDialog.Builder(LogActivity.this);
				builder2.setMessage(getResources().getString(R.string.opt_askcancelactionlog))	
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		// An empty log splits into one blank line, which populateLogList skips, so
	            		// the list becomes empty.
	            		NotificationService.listaLog="";
	                	StoredPreferences.setLogPreferenceStringVariable(LogActivity.this, "listaLog", NotificationService.listaLog);
				    	populateLogList();
	            		dialog.dismiss();
	            	}
	            })
	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	            });
	            AlertDialog alert2 = builder2.create();
	            alert2.show();
        		
            }
        }); 
    	buttonSaveMessages.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View arg0){ 
                try {
            		// The name is "LOG" plus a timestamp to the second, with the month abbreviated
            		// in the default locale.
            		String LogFileName = "LOG"+new SimpleDateFormat("yyyyMMMddHHmmss", 
		    				Locale.getDefault()).format(new Date());
		    		File pathMessages = NotificationService.getConfigurationDirectory(LogActivity.this,NotificationService.backupDirName+"/Messages");
			    	File fileLogName = new File(pathMessages, LogFileName+".txt");
		            BufferedWriter buf = new BufferedWriter(new FileWriter(fileLogName));
					// The finally block closes the writer even when the write throws; the
					// exception then reaches the outer catch.
					try {
						buf.write(NotificationService.listaLog);
					} finally {
						buf.close();
					}
	            	Toast.makeText(LogActivity.this, "File "+LogFileName+".txt", Toast.LENGTH_SHORT).show();
	            	StoredPreferences.writeLogData(LogActivity.this, "SETOPTION","SAVELOGTOFILE:"+
		            			LogFileName+";"+
		            			getResources().getString(R.string.hint_button_notif_savemessages));
		            populateLogList();
	            } catch (Exception e) {
	            	NotificationService.appendLog("MessageActivity::onCreate:onClick(butSaveMessages):ERROR:"+e.getMessage());
	            	StoredPreferences.writeLogData(LogActivity.this, "SETOPTION","SAVELOGTOFILE(ERROR):"+
	            			e.getMessage()+";"+
	            			getResources().getString(R.string.hint_button_notif_savemessages));
	            }
            }
        }); 
		// The adapter keeps this list object; populateLogList changes it in place, so the field
		// must not be given a new list.
		modelList = new ArrayList<Model>();
		adapter = new CustomListAdapter(this, getApplicationContext() , modelList,0);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
    	populateLogList();
  	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes both button icons each time the activity comes to the foreground, since the
		// state they show lives in static NotificationService fields.
		final ImageButton buttonLogEnable = (ImageButton)findViewById(R.id.buttonLogEnable);
    	final ImageButton buttonLogType = (ImageButton)findViewById(R.id.buttonLogType);
		// typeLog must lie within 0 to 5 or this index throws.
		buttonLogType.setImageResource(iconlogtype[NotificationService.typeLog]);
		buttonLogEnable.setImageResource(NotificationService.logEnabled?  R.drawable.icon_log :  R.drawable.icon_nolog);
	}
	
	private void populateLogList() 
	{	
		NotificationService.appendLog("LogActivity::populateLogList()");	
		try {
			   modelList.clear();
			   // Each line of the log text becomes one candidate row.
			   String[] rowcontr = NotificationService.listaLog.split("\n");
			   for(int i = 0; i < rowcontr.length; i++) {
					NotificationService.appendLog("LogActivity::populateLogList("+i+"):'"+rowcontr[i]+"'");
					if (!rowcontr[i].trim().equals("")) {
						   // A line needs at least three fields; shorter lines are skipped.
						   String[] r = rowcontr[i].split(";");
						   // Each clause passes unless its filter is selected, so typeLog 0 keeps
						   // every line; with typeLog 2, a field 1 of "AUTO-ON" passes.
						   if ( (r.length >= 3) && 
							 (NotificationService.typeLog!=1 || r[1].contains("CONFIG")) &&
					  		(NotificationService.typeLog!=2 || r[1].contains("AUTO-")) &&
					  		(NotificationService.typeLog!=3 || r[1].contains("SETOPTION")) &&
					  		(NotificationService.typeLog!=4 || r[1].contains("BLUETOOTH")) &&
					  		(NotificationService.typeLog!=5 || r[1].contains("ERROR"))) {
							   try {
								   final Model mm = new Model();
								   // The icon comes from the first match in the order CONFIG,
								   // AUTO-, SETOPTION, BLUETOOTH; anything else, even with filter
								   // 0, gets the error icon.
								   mm.setImage(NotificationService.drawableToBitmap(
									(r[1].contains("CONFIG")) ? 
									getResources().getDrawable(iconlogtype[1]) :
									(r[1].contains("AUTO-")) ? 
									getResources().getDrawable(iconlogtype[2]) :
									(r[1].contains("SETOPTION"))?
									getResources().getDrawable(iconlogtype[3]) :
									(r[1].contains("BLUETOOTH"))?
									getResources().getDrawable(iconlogtype[4]) :									
									getResources().getDrawable(iconlogtype[5]))
	                            );
	                            mm.setName(r[1]);
	                            // For a line "a;B;c;d" the detail text is "d\nc\na"; without a
	                            // fourth field it is "c\na", and fields past the fourth are
	                            // ignored.
	                            mm.setPkgName(((r.length>3)?r[3]+"\n":"")+r[2]+"\n"+r[0]);
	                            mm.setCNState("");
	                            mm.setNotifyStatus(false);
	                            modelList.add(mm);
							   } catch (Exception e) {
					        		NotificationService.appendLog("LogActivity::populateLogList:ERROREXP("+i+"):"+e.getMessage());
							   } catch (OutOfMemoryError oome) {
		        		    		NotificationService.appendLog("LogActivity::populateLogList:ERRORMEM("+i+"):"+oome.getMessage());
		        		    		System.gc();
							   }
						   }
					}
				}
				// Called once after the rebuild, so the ListView redraws from the new contents of
				// modelList.
				adapter.notifyDataSetChanged();	
				NotificationService.appendLog("LogActivity::populateLogList:completed");
       	} catch (Exception e) {
    		NotificationService.appendLog("LogActivity::populateLogList:ERROR:"+e.getMessage());
    	} catch (OutOfMemoryError oome) {
    		NotificationService.appendLog("LogActivity::populateLogList:ERROR:"+oome.getMessage());
    		System.gc();
		}	
	}

	
}
