/*
 * Runs a Quick Settings tile that mirrors NotificationService.benabled. A tap asks setOption to
 * switch ENABLE to the opposite of the current flag, then redraws the tile. The tile is redrawn
 * when it starts listening and after each tap. It shows "FNR ON" with the running icon, or "FNR
 * OFF" with the disabled icon.
 */
package com.telbevio.notify;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import java.util.Locale;

public class MyTileService extends TileService {
	
    String TAG = "NOTIFY";

    @Override
    public void onTileAdded(){
        Log.d(TAG, "MyTileService::onTileAdded()");
    }

    @Override
    public void onStartListening(){
        Log.d(TAG, "MyTileService::onStartListening()");
        updateTile();
    }

    @Override
    public void onClick(){
        Log.d(TAG, "MyTileService::onClick()");
        // Passes the negation of the current flag; updateTile then reads benabled again to draw
        // the result.
        NotificationService.setOption(
                getApplicationContext(),
                NotificationService.OPTIONS.ENABLE,
                !NotificationService.benabled);
        updateTile();
    }

    @Override
    public void onStopListening(){
        Log.d(TAG, "MyTileService::onStopListening()");
    }

    @Override
    public void onTileRemoved(){
        Log.d(TAG, "MyTileService::onTileRemoved()");
    }

    private void updateTile() {
        Log.d(TAG, "MyTileService::updateTile()");
        // The tile's label, icon and state are all set from the single benabled value read below.
        Tile tile = getQsTile();
        boolean isActive = getServiceStatus();

        int newState;
        String newLabel;
        Icon newIcon;

        if (isActive) {
            newState = Tile.STATE_ACTIVE;
            newLabel = String.format(Locale.US, "%s %s", "FNR", "ON");
            newIcon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_running_tile);
        } else {
            newState = Tile.STATE_INACTIVE;
            newLabel = String.format(Locale.US, "%s %s", "FNR", "OFF");
            newIcon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_disabled_tile);
        }
        		// Setting the fields and pushing them with updateTile are in separate tries, so an
        		// error in the setters is logged and the push is still attempted.
        		try {
                    tile.setLabel(newLabel);
                    tile.setIcon(newIcon);
                    tile.setState(newState);
        		} catch (Exception e) {
                    Log.d(TAG, "MyTileService::updateTile0():ERROR:"+e.getMessage());
        		}
        		try {
                    tile.updateTile();
        		} catch (Exception e) {
                    Log.d(TAG, "MyTileService::updateTile1():ERROR:"+e.getMessage());
        		}
    }
        
    private boolean getServiceStatus(){
        return NotificationService.benabled;
    }
	
}
