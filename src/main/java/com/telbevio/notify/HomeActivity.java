/*
 * Runs the home screen. On early launches it shows a paged introduction with next and back
 * buttons, then a progress bar while GetInstalledPackages loads app icons, and finally switches to
 * the full layout with the tab bar and a grid of toggle buttons. onCreate chooses between the
 * intro/loading path and the full layout from static state in NotificationService and
 * GetInstalledPackages. On the loading path, mStartingTask polls on a Handler until loading
 * finishes or 90 seconds pass, then calls startApp. onTouchEvent turns horizontal swipes into
 * ViewFlipper page changes once TabHostActivity.isappstarted is set, and maps taps in fixed
 * regions of the first page to actions. Each grid button sends an action Intent to
 * NotificationService and redraws the grid a quarter second later.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * The activity stores itself in the static context field during onCreate. Static helpers such as
 * dpToPx, and the listeners below, read resources through that field, so they must not run before
 * the first onCreate.
 */
public class HomeActivity extends Activity {

	private static String TAG="NOTIFY";
	private ViewFlipper viewFlipper;
	/**
	 * Minimum horizontal travel in raw touch pixels between ACTION_DOWN and ACTION_UP that counts
	 * as a swipe. A finger moving from x=300 to x=240 (60 px) is a left swipe, while 300 to 260
	 * (40 px) is handled as a tap.
	 */
	private int SWIPETHR = 50;

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * mStartingTask runs on that thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Delay between two runs of mStartingTask while icons are still loading.
	 */
	private int thCycle = 50; // ms
	/**
	 * Width in dp that the progress bar reaches when every app has loaded; partial progress scales
	 * this value.
	 */
	private int maxdp = 200; // dp
	/**
	 * Set at the start of onCreate; mStartingTask measures elapsed time from here against
	 * maxwaittime.
	 */
	private long starttime = 0;
	/**
	 * 90,000 ms. Once this much time has passed since onCreate, startApp runs even if icon loading
	 * has not finished.
	 */
	private long maxwaittime = 1000*90; // ms

	int divisor = 50;

	/**
	 * Index of the intro caption page on screen. The proceed button increments it and the back
	 * button decrements it; pages 0 to 4 show captions, and any value above 4 starts the loading
	 * phase.
	 */
	int current_page=0;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to detect swipes.
	 */
	private float lastX;
	/**
	 * Display size in pixels, with 480x800 as a fallback when no WindowManager is available. The
	 * fields are static, so every instance shares them and each onCreate overwrites them. All tap
	 * regions in onTouchEvent are fractions of these two values.
	 */
	private static int screenwidth = 480;
	private static int screenheight = 800;
	/**
	 * Counts taps in the hidden debug region. Being static, the count survives activity
	 * recreation; it resets to 0 after the seventh tap toggles debug mode.
	 */
	private static int count_debug_touch=0;

	private static Context context;
	/**
	 * Prefix for the version label. versionName is filled from PackageInfo in onCreate and keeps
	 * its previous value, initially empty, if that lookup fails.
	 */
	private static String versionHeader="     Ver. ";
	private static String versionName="";

	/**
	 * Returns the most recently created instance, or null if onCreate has not run yet.
	 */
	public static Context getCustomAppContext() {
		return context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NotificationService.appendLog("HomeActivity::onCreate()");
		
		// Taken before any other work so the 90-second loading window covers all of onCreate.
		starttime = (new Date()).getTime();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_flipper_main);
		// Must be assigned before createInternalWidget and dpToPx run, because both read this
		// static field.
		context = this;
		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display d = null;
        if (w!=null)
        {
			// getWidth and getHeight report the default display in pixels, in the same units as
			// MotionEvent coordinates.
			d = w.getDefaultDisplay();

			screenwidth  = d.getWidth();
			screenheight = d.getHeight();
		}
		else
		{
			screenwidth=480;
			screenheight=800;
		}

		// Views are looked up once here and captured by the listener classes below; each id must
		// exist in view_flipper_main, or the later calls on it throw.
		final View activityView = findViewById(R.id.activity_home);
		final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
		final TextView textVer = (TextView) findViewById(R.id.textVer);
		final RelativeLayout layouttextPage = (RelativeLayout) findViewById(R.id.layouttextPage);
		final ViewFlipper view_flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		final TextView textPage = (TextView) findViewById(R.id.textPage);

		final View scrollID1 	= findViewById(R.id.SCROLLID);
		final TextView textViewNotes1 = (TextView) findViewById(R.id.textViewVersionNotes);

		final View scrollID2 	= findViewById(R.id.SCROLLID2);
		final TextView textViewNotes2 = (TextView) findViewById(R.id.textViewVersionNotes2);

		TextView textViewCredits = (TextView) findViewById(R.id.textViewCredits0);

		final RelativeLayout layoutprogressbar = (RelativeLayout) findViewById(R.id.layoutprogressbar);
		final TextView textdida = (TextView) findViewById(R.id.didascalia);
		final TextView textprogress = (TextView) findViewById(R.id.textprogress);
		final View progressbar0 	= findViewById(R.id.progressbar0);
		final View progressbar 	= findViewById(R.id.progressbar);

		final Button buttonremoveapp = (Button) findViewById(R.id.buttonRemoveApp);
	    final Button buttonback = (Button) findViewById(R.id.buttonBack);
		final Button buttonprocedi = (Button) findViewById(R.id.buttonProcedi);

	    final ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
	    final ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);

		final LinearLayout lineartext = (LinearLayout) findViewById(R.id.lineartext);
		final TextView baloon = (TextView) findViewById(R.id.baloon);

		final ImageButton buttonbacktitle2 = (ImageButton) findViewById(R.id.buttonbacktitle2);
		final ImageButton buttonbacktitle3 = (ImageButton) findViewById(R.id.buttonbacktitle3);
		final ImageButton buttonbacktitle4 = (ImageButton) findViewById(R.id.buttonbacktitle4);

        // The back button starts hidden because page 0 has no previous page.
        buttonback.setVisibility(View.GONE);

		// Caption pages are separated by "$$$"
		Resources res = getResources();
		// The caption resource holds several pages joined by "$$$". This shows the text before the
		// first separator, minus the two characters just before it. The resource must contain
		// "$$$" preceded by at least two characters, or substring throws here, outside any try.
		String text = res.getString(R.string.didascalia);
	    String text2 = text.substring(0,text.indexOf("$$$")-2);
		textdida.setText(text2);

   	{
   	    // On API levels below 23 the balloon gets a separate hint string; from 23 up it keeps the
   	    // text set in the layout.
   	    int version = Build.VERSION.SDK_INT;
   	    if (version < 23)
   			baloon.setText(getResources().getString(R.string.hint_enter_options_no_perm));
   	}

		// Remove application
		buttonremoveapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_DELETE with a package: URI asks the system to show its uninstall
					// screen for this package. Any exception, such as no activity handling the
					// intent, is only logged.
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:com.telbevio.notify"));
					startActivity(intent);
					NotificationService.appendLog("HomeActivity::onCreate:buttonremoveapp:unistall()");
				} catch(Exception e)
				{
					NotificationService.appendLog("HomeActivity::onCreate:buttonremoveapp:"+e.getMessage());
				}
			}
		});

		// The listener is kept in a variable and then attached to buttonprocedi. Each click
		// advances current_page and redraws the image and caption for the new page.
		final View.OnClickListener procedi = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 current_page++;
				 buttonback.setVisibility(View.VISIBLE);

				 Resources res = getResources();
				 // The split uses Pattern.quote because "$" is a regex anchor; an unquoted "$$$"
				 // would not split on the literal characters.
				 String[] text = res.getString(R.string.didascalia).split(Pattern.quote("$$$"));

				 try {
					   // This if stands apart from the chain below, so on page 1 the chain is
					   // still checked; none of its branches match 1, so nothing else happens.
					   if (current_page==1)
 					   {
 						   imageView2.setImageResource(R.drawable.image_bokiller);
						   textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
 						   // Each page drops its last two characters. A page shorter than two
 						   // characters, or a missing page index, throws; the catch below logs it
 						   // and the caption stays unchanged.
 						   String text2 = text[current_page].substring(0,text[current_page].length()-2);
						   textdida.setText(text2);
					   }

					   if (current_page==2)
 					   {
						   imageView2.setImageResource(R.drawable.image_warnings);
						   textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						   String text2 = text[current_page].substring(0,text[current_page].length()-2);
						   textdida.setText(text2);
					   }
					   else if (current_page==3)
 					   {
						   imageView2.setImageResource(R.drawable.image_expert);
						   textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						   String text2 = text[current_page].substring(0,text[current_page].length()-2);
						   textdida.setText(text2);
					   }
					   else if (current_page==4)
 					   {
						   imageView2.setImageResource(R.drawable.image_5stars);
						   textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
						   String text2 = text[current_page].substring(0,text[current_page].length()-2);
						   textdida.setText(text2);
					   }
					   else if (current_page > 4)
					   {
						   // Past the last caption page, the loading screen appears only while
						   // icons are still loading. Otherwise mStartingTask finds loading done
						   // on its first run and calls startApp directly.
						   if(GetInstalledPackages.loadingapp<GetInstalledPackages.numapps)
						   {
							   viewFlipper.setDisplayedChild(0);
    					       imageView1.setImageResource(R.drawable.helpscreenstartup);
							   layouttextPage.setVisibility(View.GONE);
   						       layoutprogressbar.setVisibility(View.VISIBLE);
						   }
						   buttonprocedi.setVisibility(View.GONE);
						   // A zero delay still posts the task to the message queue, so it runs
						   // after this click handler returns, not inside it.
						   mHandler.postDelayed(mStartingTask, 0); 
					   }
				}catch (Exception e) {
					NotificationService.appendLog("HomeActivity::onCreate:buttonprocedi:ERROR:"+e.getMessage());
				}
			}
		};

		buttonprocedi.setOnClickListener(procedi);

		buttonback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // There is no lower bound check here; the button is hidden at page 0, which keeps
				 // the index from going negative.
				 current_page--;

				 Resources res = getResources();
				 String[] text = res.getString(R.string.didascalia).split(Pattern.quote("$$$"));

				 try {
					 // The page 0 branch also hides the back button again. Because the next check
					 // is a separate if, the following comparisons still run but match nothing.
					 if (current_page==0)
					 {
 					     imageView2.setImageResource(R.drawable.image_intro1);
						 textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
						 buttonback.setVisibility(View.GONE);
						 String text2 = text[current_page].substring(0,text[current_page].length()-2);
						 textdida.setText(text2);
					 }
					 if (current_page==1)
 					 {
						 imageView2.setImageResource(R.drawable.image_bokiller);
						 textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						 String text2 = text[current_page].substring(0,text[current_page].length()-2);
						 textdida.setText(text2);
					 }
					 if (current_page==2)
 					 {
						 imageView2.setImageResource(R.drawable.image_warnings);
						 textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						 String text2 = text[current_page].substring(0,text[current_page].length()-2);
						 textdida.setText(text2);
					 }
					 else if (current_page==3)
 					 {
						 imageView2.setImageResource(R.drawable.image_expert);
						 textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						 String text2 = text[current_page].substring(0,text[current_page].length()-2);
						 textdida.setText(text2);
					 }
				} catch (Exception e) {
					NotificationService.appendLog("HomeActivity::onCreate:buttonback:ERROR:"+e.getMessage());
				}
			}
		});

		buttonbacktitle2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 	// Clearing both animations first stops a slide animation left from an earlier
			 	// swipe from playing on this jump to the first page. The two buttons below do the
			 	// same.
			 	viewFlipper.setInAnimation(null);
			    viewFlipper.setOutAnimation(null);
				viewFlipper.setDisplayedChild(0);
			}
		});
		buttonbacktitle3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 	viewFlipper.setInAnimation(null);
			    viewFlipper.setOutAnimation(null);
   				viewFlipper.setDisplayedChild(0);
			}
		});
		buttonbacktitle4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 	viewFlipper.setInAnimation(null);
			    viewFlipper.setOutAnimation(null);
  			    viewFlipper.setDisplayedChild(0);
			}
		});

    // The intro or loading path runs when languageAvailability is -1 or -2, or when icon loading
    // is unfinished. Otherwise the full layout is applied at once.
    if ((NotificationService.languageAvailability == -1) || (NotificationService.languageAvailability == -2) || (GetInstalledPackages.loadingapp < GetInstalledPackages.numapps))
    {
		// Child 1 holds the introduction page shown on this path.
		viewFlipper.setDisplayedChild(1);
    	NotificationService.appendLog("HomeActivity::onCreate:initial_phase:"+NotificationService.initial_phase);
    	
    	// initial_phase increases here only once it is 8 or more; lower values stay as they are.
    	// The value is saved to preferences on every pass.
    	if (NotificationService.initial_phase>=8) NotificationService.initial_phase++;
    	NotificationService.storedPreferences.setPreferenceIntVariable(context,"initial_phase",NotificationService.initial_phase);

    	// Phase 0 means the full introduction with remove and proceed buttons. Any other phase
    	// skips the captions and goes straight to the reduced layout and icon loading.
    	if (NotificationService.initial_phase==0)
    	{
   			layouttextPage.setVisibility(View.GONE);
   			buttonremoveapp.setVisibility(View.VISIBLE);
   			buttonprocedi.setVisibility(View.VISIBLE);
    	}
    	else
    	{
     	    // With false, the shared part of the final layout is applied without showing the tab
     	    // bar or resizing the flipper.
     	    setFinalAppLayout(false);

    	    // starting load application
    	    if(GetInstalledPackages.loadingapp<GetInstalledPackages.numapps)
			{
				viewFlipper.setDisplayedChild(0);
    	        imageView1.setImageResource(R.drawable.helpscreenstartup);
				layouttextPage.setVisibility(View.GONE);
   			    layoutprogressbar.setVisibility(View.VISIBLE);
			}
   		    // Posted even when loading is already done; the task's first run then calls startApp.
   		    mHandler.postDelayed(mStartingTask, 0);
    	}
    }
    else
    {
	   	// Show the tab bar
		final TabWidget tabWidget = ((TabHostActivity )TabHostActivity.getCustomAppContext()).getTabWidget();
		tabWidget.setVisibility(View.VISIBLE); 
    	setFinalAppLayout(true); // full application
    	// Setting this flag enables swipe navigation in onTouchEvent.
    	TabHostActivity.isappstarted=true;
    }

    // Colours are ARGB literals. The light theme uses white backgrounds with black or grey text,
    // and the dark theme uses 0xFF202020 and 0xFF404040 backgrounds with white or yellow text.
    if (NotificationService.bDarkTheme==false) {
    	activityView.setBackgroundColor(getResources().getColor(R.color.backTabColorL));
    	view_flipper.setBackgroundColor(0xFFFFFFFF);

    	textVer.setBackgroundColor(0xFFFFFFFF);
    	textVer.setTextColor(0xFF000000);

    	textPage.setBackgroundColor(0xFFFFFFFF);
    	textPage.setTextColor(0xFF000000);

    	scrollID1.setBackgroundColor(0xFFF0F0F0);
    	textViewNotes1.setTextColor(0xFF606060);

    	scrollID2.setBackgroundColor(0xFFF0F0F0);
    	textViewNotes2.setTextColor(0xFF606060);

    	textViewCredits.setBackgroundColor(0xFFF0F0F0);
    	textViewCredits.setTextColor(0xFF6060C0);
    }	
    else {
    	activityView.setBackgroundColor(getResources().getColor(R.color.backTabColorD));
    	view_flipper.setBackgroundColor(0xFF202020);

    	textVer.setBackgroundColor(0xFF202020);
    	textVer.setTextColor(0xFFFFFFFF);

    	textPage.setBackgroundColor(0xFF202020);
    	textPage.setTextColor(0xFFFFFFFF);
 
    	scrollID1.setBackgroundColor(0xFF404040);
		textViewNotes1.setTextColor(0xFFFFFFFF);

		scrollID2.setBackgroundColor(0xFF404040);
		textViewNotes2.setTextColor(0xFFFFFFFF);

		textViewCredits.setBackgroundColor(0xFF404040);
		textViewCredits.setTextColor(0xFFFFFF00);
    }
    
	// Show version number
	try {
		// getPackageInfo can throw NameNotFoundException; it is caught and logged, and the label
		// then shows whatever versionName already held.
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		versionName = pInfo.versionName;
	} catch (Exception e1) {
		NotificationService.appendLog("HomeActivity::onCreate:GetPackageVersion:"+e1.getMessage());
	} 
	
	// The debug suffix is appended whenever debug mode is on; onTouchEvent rebuilds the same text
	// when the mode is toggled.
	textVer.setText(versionHeader+versionName+(NotificationService.bdebug_mode?" [DEBUG ON]":""));
	
	// Wires every grid button's click handler and draws the grid once.
	createInternalWidget(context);
	}

	  // Converts dp to pixels
    public static int dpToPx(int dp) {
          float density = context.getResources().getDisplayMetrics().density;       
          return Math.round( (float) dp * density);
    }

	@Override
	public void onResume() {
		NotificationService.appendLog("HomeActivity::onResume()");

		// Go back to the first page
		if (NotificationService.initial_phase>=1)
		{
 		   viewFlipper.setInAnimation(null);
    	   viewFlipper.setOutAnimation(null);
    	   viewFlipper.setDisplayedChild(0);
		}

		TextView textPage = (TextView) findViewById(R.id.textPage);
	   	// The page indicator is 1-based: child 0 of 4 shows "1/4".
	   	textPage.setText(viewFlipper.getDisplayedChild()+1+"/"+viewFlipper.getChildCount());

	   	final RelativeLayout layoutbaloon = (RelativeLayout) findViewById(R.id.layoutbaloon);
	   	// The hint balloon appears only while initial_phase is still 0.
	   	if (NotificationService.initial_phase==0)
	   		layoutbaloon.setVisibility(View.VISIBLE);
	   	else layoutbaloon.setVisibility(View.GONE);

		// In vocal command mode ask for a command
		if ((NotificationService.bVocalCommandMode))
		{
			// The prompt is skipped while text-to-speech is talking, so it does not overlap
			// ongoing speech.
			if (!TTSService.isSpeakingTTS())
				NotificationService.doAskForCommand(context);
		}

		final FrameLayout widget_inside = (FrameLayout) findViewById(R.id.widget_inside);
		final RelativeLayout layoutprogressbar3 = (RelativeLayout) findViewById(R.id.layoutprogressbar);

		// The grid is shown only when enabled and when the progress layout is hidden, so it stays
		// hidden during icon loading.
		if ((NotificationService.bWidgetInHomePage)&&(layoutprogressbar3.getVisibility()==View.GONE))
		{
			updateInternalWidget(context);
			widget_inside.setVisibility(View.VISIBLE);
		}
		else widget_inside.setVisibility(View.GONE);

		super.onResume(); 
	}

	/**
	 * Only ACTION_DOWN and ACTION_UP are acted on. Every event, including ACTION_MOVE, still
	 * refreshes the page indicator and returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		int action = touchevent.getAction();

		int x = (int) touchevent.getX();
		int y = (int) touchevent.getY();

		if (action == MotionEvent.ACTION_DOWN)
			 lastX = x;
        else if (action == MotionEvent.ACTION_UP)
		{
        	 float currentX = x;

        	 // Before the app is started, a release is only logged, so neither swipes nor tap
        	 // regions work during the intro or loading screens.
        	 if (TabHostActivity.isappstarted==false)
			 {
				NotificationService.appendLog("HomeActivity::onTouchEvent:TabHostActivity.isappstarted:" + TabHostActivity.isappstarted);
			 }
        	 else
			 {
        		 // lastX - currentX is positive when the finger moves left. Down at 400 and up at
        		 // 300 gives 100, which exceeds 50, so the next child is shown unless the last one
        		 // is already on screen.
        		 if (lastX - currentX > SWIPETHR) { // Swipe left
        			 if (TabHostActivity.isappstarted)
					 {
						 if (viewFlipper.getDisplayedChild() != viewFlipper.getChildCount() - 1)
						 {
							 NotificationService.appendLog("HomeActivity::onTouchEvent(SWIPELEFT)");
							 viewFlipper.setInAnimation(this, R.anim.in_from_right);
							 viewFlipper.setOutAnimation(this, R.anim.out_to_left);
							 viewFlipper.showNext();
						 }
					 }
				 }
        		 else if (lastX - currentX < -SWIPETHR) { // Swipe right
         			// Down at 100 and up at 200 gives -100, which is below -50, so the previous
         			// child is shown unless the first one is on screen.
         			if (TabHostActivity.isappstarted)
        			 {
						if (viewFlipper.getDisplayedChild() != 0)
						{
							NotificationService.appendLog("HomeActivity::onTouchEvent(SWIPERIGHT)");
							viewFlipper.setInAnimation(this, R.anim.in_from_left);
							viewFlipper.setOutAnimation(this, R.anim.out_to_right);
							viewFlipper.showPrevious();
						}
					}
        		}
        		else {
        			// A release that is not a swipe is a tap, and the regions below are tested in
        			// order, with the first match winning. In vocal command mode, the band between
        			// a quarter and half of the height on page 0 asks for a command; on 800 px
        			// that is y from 200 to 400.
        			if ((NotificationService.bVocalCommandMode) &&
                        (viewFlipper.getDisplayedChild()==0) &&
        				 (y>screenheight/4) && (y<screenheight/2))
        			    {
							if (!TTSService.isSpeakingTTS()) {
								NotificationService.doAskForCommand(context);
							}
						}
        			// HIDDEN FUNCTION to set DEBUG MODE
  			        else if ((viewFlipper.getDisplayedChild()==0)&& (x>screenwidth/2) && (y>screenheight/2) && (y<screenheight*2/3))
        			{
        				count_debug_touch=count_debug_touch+1;
						NotificationService.appendLog("HomeActivity::onTouchEvent:count_debug_touch:" + count_debug_touch);

						if (count_debug_touch>=7)
        				{
        					NotificationService.bdebug_mode = !NotificationService.bdebug_mode;
        					if (NotificationService.bdebug_mode)
        						Toast.makeText(context, "DEBUG MODE ON", Toast.LENGTH_LONG).show();
        					else Toast.makeText(context, "DEBUG MODE OFF", Toast.LENGTH_LONG).show();
        			        	
        					NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bdebug_mode", NotificationService.bdebug_mode);
        					final TextView textVer = (TextView) findViewById(R.id.textVer);
        					textVer.setText(versionHeader+versionName+(NotificationService.bdebug_mode?" [DEBUG ON]":""));
        					count_debug_touch=0;
        				}
        			}
        			else if ((viewFlipper.getDisplayedChild()==0) && (x>screenwidth*2/5) && (x<screenwidth*3/5) && (y<screenheight/5))
                        TabHostActivity.goToYouTubeSite(context);
        			else if ((viewFlipper.getDisplayedChild()==0) && (x>screenwidth*4/5) && (y<screenheight/5))
        				TabHostActivity.openHelpChoiceDialog(TabHostActivity.getCustomAppContext());
        			else if ((viewFlipper.getDisplayedChild()==0) && (x<screenwidth/5) && (y<screenheight/5))
        				TabHostActivity.goToYouTubePage(context, "vid10MINS");
        			else if ((viewFlipper.getDisplayedChild()==0) && (x<screenwidth*2/5) && (y<screenheight/5))
        				TabHostActivity.goToYouTubePage(context, "vidPRELUDE");
        			else if ((viewFlipper.getDisplayedChild()==0) && (x<screenwidth*4/5) && (y<screenheight/5))
        				TabHostActivity.goToYouTubePage(context, "vid2");
        			else if ((viewFlipper.getDisplayedChild()==0) && (x<screenwidth/4) && (y>screenheight*2/3) && (y<screenheight*3/4))
        			   TabHostActivity.goToYouTubePage(context, "vid10MINS");
        			else if ((viewFlipper.getDisplayedChild()==0) && (x>screenwidth/4) && (x<screenwidth/2) && (y>screenheight*2/3) && (y<screenheight*3/4))
        			{
         		 	   viewFlipper.setInAnimation(null);
         			   viewFlipper.setOutAnimation(null);
        			   viewFlipper.setDisplayedChild(1);
        			} 
        			else if ((viewFlipper.getDisplayedChild()==0) && (x>screenwidth/2) && (x<screenwidth*3/4) && (y>screenheight*2/3) && (y<screenheight*3/4))
        			{
        			    viewFlipper.setInAnimation(null);
        			    viewFlipper.setOutAnimation(null);
         			   viewFlipper.setDisplayedChild(2);
        			} 
        			else if ((viewFlipper.getDisplayedChild()==0) && (x>screenwidth*3/4) && (y>screenheight*2/3) && (y<screenheight*3/4))
        			{
        			    viewFlipper.setInAnimation(null);
        			    viewFlipper.setOutAnimation(null);
         			   viewFlipper.setDisplayedChild(3);
        			}
        			else if ((viewFlipper.getDisplayedChild()==2) && (y>screenheight*2/3))
        				TabHostActivity.goToMyApp(context, true, getPackageName());
        		} // end else
			 }
		}
			
        // Refreshed after every event, so swipes and region jumps both update the indicator.
        final TextView textPage = (TextView) findViewById(R.id.textPage);
		textPage.setText(viewFlipper.getDisplayedChild()+1+"/"+viewFlipper.getChildCount());

		return true; 	
	}

	/**
	 * Reads the secure setting that lists enabled notification listeners as one flattened string
	 * and checks whether this package's name appears in it. It returns false when the setting is
	 * null or when reading it throws.
	 */
	private boolean hasNotificationAccess() {
		try {
	  		String packageName = getApplicationContext().getPackageName();
	  		String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
	  		if (flat == null) return false;
	  		if (flat.indexOf(packageName) != -1) return true;
	    } catch (Exception e) {
	    	NotificationService.appendLog("HomeActivity::hasNotificationAccess:ERROR:"+e.getMessage());
	    }
		return false;
	}
		
	/**
	 * Final step of the loading path, reached only from mStartingTask. It applies the full layout,
	 * shows the tab bar, and sets isappstarted, which enables swipes.
	 */
	private void startApp() {
   	    viewFlipper.setDisplayedChild(0);
    	setFinalAppLayout(true);
    	final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
		final RelativeLayout layoutbaloon = (RelativeLayout) findViewById(R.id.layoutbaloon);

   		imageView1.setImageResource(R.drawable.helpscreen0);
	   	final TabWidget tabWidget = ((TabHostActivity )TabHostActivity.getCustomAppContext()).getTabWidget();
		tabWidget.setVisibility(View.VISIBLE);

		// The balloon is shown here only for phase 0, and this method never hides it.
		if (NotificationService.initial_phase==0)
	   		layoutbaloon.setVisibility(View.VISIBLE);

		TabHostActivity.isappstarted=true;
	}
		
    // Updates the icon loading progress until all apps are loaded or the wait time expires
    private  Runnable mStartingTask = new Runnable() {
    	@Override
    	public void run() {
    		try {
    			final View progressbar 		= findViewById(R.id.progressbar);
    		 	final TextView textprogress = (TextView) findViewById(R.id.textprogress);

    			long currentTimeInMillis = (new Date()).getTime();
            
    			// The timeout is checked before progress, so loading that never completes still
    			// ends after maxwaittime.
    			if ((currentTimeInMillis-starttime)>=maxwaittime)
    				startApp();
    			else if (GetInstalledPackages.loadingapp<GetInstalledPackages.numapps) {
    				// The double cast keeps the fraction: 200 * 30 / 120 gives 50 dp, whereas
    				// integer 30 / 120 would give 0 first. numapps is larger than loadingapp in
    				// this branch.
    				int new_d = (int) ((double) maxdp * GetInstalledPackages.loadingapp / GetInstalledPackages.numapps);                           
    				// Elapsed seconds use integer division, so 12,345 ms shows as 12s.
    				textprogress.setText("Loading icons: "+GetInstalledPackages.loadingapp+"/"+GetInstalledPackages.numapps+" ("+(currentTimeInMillis-starttime)/1000+"s)");
 	            
    				// Changing the existing LayoutParams in place does not trigger a layout pass,
    				// so requestLayout is needed for the new width to appear.
    				progressbar.getLayoutParams().width = dpToPx(new_d);
    				progressbar.requestLayout();

    				// The task re-posts itself every thCycle ms. The chain ends when a branch
    				// calls startApp, or when an exception is caught, because the catch does not
    				// re-post.
    				mHandler.postDelayed(this, thCycle);
    			}
    			else
    				startApp();
    		} catch (Exception e) {
    			NotificationService.appendLog("HomeActivity::mStartingTask:ERROR:"+e.getMessage());
    		}           	
	    }
    };

    /**
     * With bFull true, it also resizes the flipper, shows the tab bar, applies the presentation
     * colours and shows the grid. In both cases it enlarges the text area, shows the page
     * indicator, hides the intro and progress controls, and shows all captions joined at 12sp,
     * swapping imageView2 for imageView3.
     */
    private void setFinalAppLayout(boolean bFull)
    {
    	final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);

    	final TextView textprogress = (TextView) findViewById(R.id.textprogress);

    	final RelativeLayout layoutprogressbar = (RelativeLayout) findViewById(R.id.layoutprogressbar);
    	final RelativeLayout layouttextPage = (RelativeLayout) findViewById(R.id.layouttextPage);

    	final ViewFlipper view_flipper = (ViewFlipper) findViewById(R.id.view_flipper);
    	final RelativeLayout layoutbaloon = (RelativeLayout) findViewById(R.id.layoutbaloon);
    	final TextView textPage = (TextView) findViewById(R.id.textPage);
    	final View progressbar0 	= findViewById(R.id.progressbar0);
    	final View progressbar 	= findViewById(R.id.progressbar);
    	final TextView textdida = (TextView) findViewById(R.id.didascalia);
    	final Button buttonremoveapp = (Button) findViewById(R.id.buttonRemoveApp);
    	final Button buttonprocedi = (Button) findViewById(R.id.buttonProcedi);

		final ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
		final ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);

    	final LinearLayout lineartext = (LinearLayout) findViewById(R.id.lineartext); 
    	final LinearLayout layoutPresentation = (LinearLayout) findViewById(R.id.layoutPresentation);
    	final TextView titolo = (TextView) findViewById(R.id.titolo);

    	if (bFull)
    	{
    		final LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) view_flipper.getLayoutParams(); 
    		// Layout weights are relative to the sibling weights in the parent LinearLayout, so 28
    		// here and 15 for lineartext set how space is shared.
    		lparams.weight=28;
    		view_flipper.setLayoutParams(lparams);	
   		                          
    		imageView1.setImageResource(R.drawable.helpscreen0);
    		final TabWidget tabWidget = ((TabHostActivity )TabHostActivity.getCustomAppContext()).getTabWidget();
    		tabWidget.setVisibility(View.VISIBLE);

    		layoutPresentation.setBackgroundColor(0xFFFFFFFF);
    		titolo.setTextColor(0xFF000000);
    		textdida.setTextColor(0xFF000000);
    		// Alpha 0x60 makes this grey background partly transparent.
    		textdida.setBackgroundColor(0x60D0D0D0);

    		final FrameLayout widget_inside = (FrameLayout) findViewById(R.id.widget_inside);

    		if (NotificationService.bWidgetInHomePage)
    		{
    			updateInternalWidget(context);
    			widget_inside.setVisibility(View.VISIBLE);
    		}
    	}
    	final LinearLayout.LayoutParams lparams2 = (LinearLayout.LayoutParams) lineartext.getLayoutParams(); 
    	lparams2.weight=15;
    	lineartext.setLayoutParams(lparams2);

    	layouttextPage.setVisibility(View.VISIBLE);
    	textPage.setText(viewFlipper.getDisplayedChild()+1+"/"+viewFlipper.getChildCount());

    	layoutprogressbar.setVisibility(View.GONE);
    	buttonremoveapp.setVisibility(View.GONE);
    	buttonprocedi.setVisibility(View.GONE);
    	findViewById(R.id.buttonBack).setVisibility(View.GONE);

    	if (NotificationService.initial_phase==0)
    		layoutbaloon.setVisibility(View.VISIBLE);

		final FrameLayout widget_inside = (FrameLayout) findViewById(R.id.widget_inside);

		// Here the grid is redrawn but its visibility is left as it is; only the full branch above
		// makes it visible.
		if (NotificationService.bWidgetInHomePage)
		    updateInternalWidget(context);

        // ---------- TEXT -----
    	textdida.setText(getResources().getString(R.string.didascalia).replace("$$$",""));
	    textdida.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		imageView2.setVisibility(View.GONE);
		imageView3.setVisibility(View.VISIBLE);
    }
    
	void createInternalWidget(Context context)
	{	    
		// Loops over 16 buttons. Index 0 is the butEnabled button with the "EnableCommand" action;
		// indexes 1 to 15 take their ids from NotificationWidgetProvider.wbutton and their actions
		// from NotificationService.widgetbutton. The try is inside the loop, so one failing button
		// does not stop the others from being wired.
		for (int i=0; i<16; i++)
		   try {
			   // Copied into final locals so the anonymous listener can capture them.
			   final int index=i;
			   final Context contextloc=context;

			   {
				   int id_b = i==0 ? R.id.butEnabled : NotificationWidgetProvider.wbutton[i];
		   
		           ImageButton imageView = (ImageButton) findViewById(id_b);
		           imageView.setOnClickListener(
		                   new View.OnClickListener(){
		                     @Override
		                     public void onClick(View view) {
		                    	Intent openactivity = new Intent(HomeActivity.context, NotificationService.class);
		                    	String wfunction_name = index==0 ? "EnableCommand" : NotificationService.widgetbutton[index];		                     
		                    	// The action string tells NotificationService which function to
		                    	// run when the Intent reaches it through startService.
		                    	openactivity.setAction(wfunction_name);
		                        HomeActivity.context.startService(openactivity);

								// The redraw runs 250 ms later and reads the service's static
								// flags at that point; it is not synchronized with the service's
								// handling of the Intent.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										updateInternalWidget(contextloc);
									}
								}, 250);
		                     }
		                });
			   }
		   } catch (Exception e) {
			   NotificationService.appendLog("HomeActivity::createInternalWidget:ERROR:"+e.getMessage());
		   }
        updateInternalWidget(context);
	}

	void updateInternalWidget(Context context)
	{
		try {
		    LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		    // The background drawable is looked up by name, "layout_bg_" plus the status colour
		    // string. getIdentifier returns 0 when no such drawable exists, and
		    // setBackgroundResource(0) clears the background.
		    layout.setBackgroundResource(HomeActivity.context.getResources().getIdentifier("layout_bg_"+NotificationService.GetAppStatusColorString(HomeActivity.context), "drawable", "com.telbevio.notify"));
	
		    ImageView speaker 	= (ImageView) findViewById(R.id.butSpeaker);
		    // Headset and the two Bluetooth modes have their own icons. Otherwise the speaker-on
		    // icon shows only for SPEAKER, and any other value gets the off icon.
		    if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.HEADSET)
		          speaker.setImageResource(R.drawable.butspeakerheadset);
			else
			if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTHONMUSIC)
		          speaker.setImageResource(R.drawable.butspeakerbluetoothmusic);
			else
			if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTH)
			      speaker.setImageResource(R.drawable.butspeakerbluetooth);
		    else speaker.setImageResource(NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.SPEAKER ? R.drawable.butspeakeron : R.drawable.butspeakeroff);
		
		    TextView headLine = (TextView) findViewById(R.id.textViewTitle);
    	    headLine.setText(NotificationService.versionName);
		} catch (Exception e) {
			   NotificationService.appendLog("HomeActivity::updateInternalWidget:ERROR0:"+e.getMessage());
		}
		
		// Starts at 1 because button 0 keeps its icon from the layout. Each index has its own try,
		// so a missing view or array entry skips only that button. An action matching no branch
		// leaves its views unchanged.
		for (int i=1; i<16; i++)
		try {
	          ImageButton iv = (ImageButton) findViewById(NotificationWidgetProvider.wbutton[i]);
	          TextView text = (TextView) findViewById(NotificationWidgetProvider.wtitle[i]);
	          TextView status = (TextView) findViewById(NotificationWidgetProvider.wstatus[i]);
	        	
	          if (NotificationService.widgetbutton[i].equals("CallCommand")) 
	          {
	        	 // The title text is left as it was; only the icon is set and the status is
	        	 // cleared.
	        	 iv.setImageResource(R.drawable.iconhome);
	        	 status.setText("");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("AutoCommand")) 
	          {
	    	    iv.setImageResource(NotificationService.bConnectAndStart_mode ? R.drawable.iconsettings : R.drawable.iconsettingsoff);
	    	    text.setText("AUTOBT");
	    	    status.setText(NotificationService.bConnectAndStart_mode ? "ON" : "OFF");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("AutoOnMovement")) 
	          {
	        	 iv.setImageResource(NotificationService.bAutoenableonmovement_mode ? R.drawable.iconautomovon : R.drawable.iconautomovoff);
	        	 text.setText("AUTOMOV");
	    	     status.setText(NotificationService.bAutoenableonmovement_mode ? "ON" : "OFF");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("PauseCommand")) 
	          {
	    	      iv.setImageResource(NotificationService.bSuspendMessages ? R.drawable.iconsuspendonw : R.drawable.iconsuspendoffw);
	    	      text.setText("PAUSE");
	    	      status.setText(NotificationService.bSuspendMessages ? "STOP" : "PLAY");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("PrivateCommand")) 
	          {
	         	 iv.setImageResource(NotificationService.bprivate_mode ? R.drawable.iconsetonprivate : R.drawable.iconsetoffprivate);
	         	 text.setText("PRIVATE");
	    	     status.setText(NotificationService.bprivate_mode ? "ON" : "OFF");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("ConfigCommand")) 
	          {
	           	 iv.setImageResource(R.drawable.iconconfig);
	           	 text.setText("CONFIG");
	    	     // Shows the name of the current settings file, or "---" when posconfigfile is
	    	     // negative.
	    	     status.setText(NotificationService.posconfigfile>=0 ? NotificationService.settingsfilelist[NotificationService.posconfigfile] : "---");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("ReadConfirmCommand")) 
	          {
	        	 iv.setImageResource(NotificationService.bConfirmRead ?  R.drawable.iconsetonrc : R.drawable.iconsetoffrc);
	        	 text.setText("READCONF");
	    	     status.setText(NotificationService.bConfirmRead ? "ON" : "OFF");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("DirectReplhyCommand")) 
	          {
	        	 iv.setImageResource(NotificationService.bDirectReply ?  R.drawable.iconsetondreply : R.drawable.iconsetoffdreply);
	        	 text.setText("DIRECTREP");
	    	     status.setText(NotificationService.bDirectReply ? "ON" : "OFF");
	          }
	          else
	          if (NotificationService.widgetbutton[i].equals("AutoCharge")) 
	          {
	        	 iv.setImageResource(NotificationService.bAutoenableoncharge_mode ? R.drawable.iconsetonacharge : R.drawable.iconsetoffacharge);
	        	 text.setText("AUTOCHARGE");
	    	     status.setText(NotificationService.bAutoenableoncharge_mode ? "ON" : "OFF");
	
	          } else
	          if (NotificationService.widgetbutton[i].equals("AutoScreenOff")) 
	          {
	        	 iv.setImageResource(NotificationService.bcheck_if_locked ? R.drawable.iconsetonscrnoff : R.drawable.iconsetoffscrnoff);
	        	 text.setText("SCRNOFF");
	    	     status.setText(NotificationService.bcheck_if_locked ?  "ON" : "OFF");
	          } else
	          if (NotificationService.widgetbutton[i].equals("WarnCallCommand")) 
	          {
	        	 iv.setImageResource(NotificationService.bwarning_if_phone_call ? R.drawable.iconsetoncall : R.drawable.iconsetoffcall);
	        	 text.setText("WARNCALL");
	    	     status.setText(NotificationService.bwarning_if_phone_call ?  "ON" : "OFF");
	          } else
	          if (NotificationService.widgetbutton[i].equals("WarnBattCommand"))
	          {
	         	 iv.setImageResource(NotificationService.bwarning_if_battery_low ? R.drawable.iconsetonbatt : R.drawable.iconsetoffbatt);
	         	 text.setText("WARNBATT");
	    	     status.setText(NotificationService.bwarning_if_battery_low ?  "ON" : "OFF");
	          } else
	          if (NotificationService.widgetbutton[i].equals("WarnTimeCommand"))
	          {
	         	 iv.setImageResource(NotificationService.bwarning_orario ? R.drawable.iconsetontime : R.drawable.iconsetofftime);
	         	 text.setText("WARNTIME");
	    	     status.setText(NotificationService.bwarning_orario?  "ON" : "OFF");
	          } else
	          if (NotificationService.widgetbutton[i].equals("ManageVolCommand")) 
	          {
	         	 // The display is inverted: bdonotchangevolumes true shows the off icon and "OFF".
	         	 iv.setImageResource(NotificationService.bdonotchangevolumes ? R.drawable.iconsetoffchvol : R.drawable.iconsetonchvol);
	         	 text.setText("CHANGEVOL");
	    	     status.setText(NotificationService.bdonotchangevolumes ?  "OFF" : "ON");
	          } else
	          if (NotificationService.widgetbutton[i].equals("SilencePeriodsCommand")) 
	          {
	         	 iv.setImageResource(NotificationService.bsleep_mode ? R.drawable.iconsetonsleep : R.drawable.iconsetoffsleep);
	         	 text.setText("SLEEP");
	    	     status.setText(NotificationService.bsleep_mode ?  "ON" : "OFF");
	          } else
	          if (NotificationService.widgetbutton[i].equals("ShakeToSilenceCommand")) 
	          {
		         iv.setImageResource(NotificationService.bshake_mode ? R.drawable.iconsetonshake : R.drawable.iconsetoffshake);
		         text.setText("SHAKE");
			     status.setText(NotificationService.bshake_mode ?  "ON" : "OFF");
		      } else
	          if (NotificationService.widgetbutton[i].equals("WarnToneCommand")) 
	          {
		         iv.setImageResource(NotificationService.bwarningsound ? R.drawable.iconsetonwarntone : R.drawable.iconsetoffwarntone);
		         text.setText("WARNTONE");
			     status.setText(NotificationService.bwarningsound ?  "ON" : "OFF");
		      } 
	          else
	          if (NotificationService.widgetbutton[i].equals("AutoReplyToPhoneCallCommand")) 
	          {
		         iv.setImageResource(NotificationService.bAutoReplyToCall ? R.drawable.iconsetonreplycall : R.drawable.iconsetoffreplycall);
		         text.setText("AUTOREPLY");
			     status.setText(NotificationService.bAutoReplyToCall ?  "ON" : "OFF");
		      }
	          else
	          if (NotificationService.widgetbutton[i].equals("SelfTestCommand")) 
	          {
	        	 iv.setImageResource(R.drawable.iconselftest);
		         text.setText("SELFTEST");
			     // The self-test status text is always "ON", whatever the state.
			     status.setText("ON");
		       } 
	          else
	          if (NotificationService.widgetbutton[i].equals("VocalCommand")) 
	          {
	        	 // Vocal command mode uses the same two icons as the read-confirm button.
	        	 iv.setImageResource(NotificationService.bVocalCommandMode ?  R.drawable.iconsetonrc : R.drawable.iconsetoffrc);
	        	 text.setText("VOCCMD");
	    	     status.setText(NotificationService.bVocalCommandMode ? "ON" : "OFF");
	          } 
	          else
	          if (NotificationService.widgetbutton[i].equals("EnableCalendar")) 
	          {
	        	 iv.setImageResource(NotificationService.bConfigurationCalendar ? R.drawable.iconsetoncalendar : R.drawable.iconsetoffcalendar);
	        	 text.setText("CALENDAR");
	    	     status.setText(NotificationService.bConfigurationCalendar ? "ON" : "OFF");
	          } 
	          
	     } catch (Exception e) {
			   NotificationService.appendLog("HomeActivity::updateInternalWidget:ERROR1:"+e.getMessage());
		 }		
	}  
}
