/*
 * Runs off the main thread to fill NotificationService's label and icon maps for every installed
 * package. Each icon is made a square of SettingApps.appiconsize pixels per side. A drawable that
 * is not a BitmapDrawable is first drawn onto an ARGB_8888 bitmap at its intrinsic size. The
 * static numapps and loadingapp fields expose progress while the loop runs. A failed icon is
 * logged and skipped, but a failed package query ends the task with Boolean.FALSE.
 */
package com.telbevio.notify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Background task that refills NotificationService's package name and icon maps from every
 * installed package; onPostExecute then sets gotAllPackages, unless the package query failed.
 */
public class GetInstalledPackages extends AsyncTask {
	static String TAG = "NOTIFY";
	/**
	 * Count of packages returned by the latest query, set before the loop starts.
	 */
	static int numapps;
	/**
	 * Stays -1 until a run starts, then holds the 1-based position of the package being processed;
	 * for example, the third of 40 packages gives loadingapp 3 and numapps 40.
	 */
	static int loadingapp = -1;
	/**
	 * Held weakly, so a running task does not keep the Context reachable by itself.
	 */
	private WeakReference<Context> contextRef;
	public GetInstalledPackages(Context context){ 
            contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		Log.d(TAG, "GetInstalledPackages::doInBackground()");
		Context	context=contextRef.get();

		// Cleared before refilling, so icons of packages that are no longer installed do not
		// remain in the map.
		NotificationService.installedPackagesIcons.clear();
		PackageManager pm;
	        List<PackageInfo> packages;
		
		PackageInfo app;
            try {
            	pm = context.getPackageManager();
	            // Flags 0 ask for the basic PackageInfo, which still carries applicationInfo for
	            // the label and icon calls below.
	            packages= pm.getInstalledPackages(0);
	            numapps = packages.size();
	            for(int i = 0 ; i < packages.size(); i++ )
	            {	
	            	loadingapp = i+1;
	            	app = packages.get(i);
	            	// The label is stored before the icon work, so it is kept even when loading
	            	// that package's icon fails.
	            	NotificationService.installedPackagesNames.put(app.packageName, 
	            			app.applicationInfo.loadLabel(context.getPackageManager()).toString() );
	            	
	            	// The inner try limits an icon failure to one package, so the loop goes on
	            	// with the next index.
	            	try {
    	        		Drawable icon = app.applicationInfo.loadIcon(context.getPackageManager());
    	                if(icon != null)
    	                {
    	        			// A BitmapDrawable already has a bitmap and only needs scaling; a
    	        			// drawable reporting no intrinsic size (-1) makes createBitmap throw,
    	        			// and that package gets no icon.
    	        			if(icon instanceof BitmapDrawable) {
    	        				icon = resize(icon, SettingApps.appiconsize);
    	         			} else {
    	         				//Se non e BitmapDrawable lo converte
    	        				Bitmap bm=Bitmap.createBitmap(
    	        						icon.getIntrinsicWidth(), 
    	        						icon.getIntrinsicHeight(), 
    	        						Bitmap.Config.ARGB_8888);
    	        				Canvas canvas = new Canvas(bm); 
    	        				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
    	        				icon.draw(canvas); 
    	        				// Filtering is off and both sides get the same size, so a
    	        				// non-square source is stretched to a square.
    	        				bm = Bitmap.createScaledBitmap(bm, SettingApps.appiconsize, SettingApps.appiconsize, false);
    	        				icon=new BitmapDrawable(context.getResources(), bm);
    	         			}
    	                	if(icon != null) NotificationService.installedPackagesIcons.put(app.packageName, icon);
        	            	NotificationService.appendLog("GetInstalledPackages::doInBackground:app["+i+"]"+app.packageName);
    	                }
    	        	} catch (OutOfMemoryError oome) {
    	        		NotificationService.appendLog("GetInstalledPackages::doInBackground:ERRORMEM("+i+"):"+oome.getMessage());
    	            	// After an OutOfMemoryError the partial bitmap is dropped, a collection is
    	            	// requested and the loop moves on.
    	            	System.gc();
    	        	} catch (Exception e) {
    	        		NotificationService.appendLog("GetInstalledPackages::doInBackground:ERROREXC("+i+"):"+e.getMessage());
    	        	}
	            }
    	        Log.d(TAG, "GetInstalledPackages::doInBackground:packages:"+packages.size());
	            } catch (Exception e) {
	            	Log.d(TAG, "GetInstalledPackages::doInBackground:packages:ERROR:"+e.getMessage());
	            	// FALSE tells onPostExecute the query failed; a normal finish returns null.
	            	return Boolean.FALSE;
	            }
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread after doInBackground; null and any value other than FALSE mark
		// the packages as loaded.
		if (!Boolean.FALSE.equals(result)) NotificationService.gotAllPackages=true;
	}	
	
	/**
	 * The caller must pass a BitmapDrawable or the cast throws; a 192x144 bitmap with size 48
	 * becomes 48x48.
	 */
	private Drawable resize(Drawable image, int size) {
		Context	ctx=contextRef.get();
	    Bitmap b = ((BitmapDrawable)image).getBitmap();
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, false);
	    return new BitmapDrawable(ctx.getResources(), bitmapResized);
	}	
	
}
