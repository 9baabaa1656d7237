/*
 * Tests that the MyTileService tile mirrors NotificationService.benabled, showing STATE_ACTIVE
 * with "FNR ON" or STATE_INACTIVE with "FNR OFF", and that onClick toggles that flag. A tap is
 * refused while auto-enable on movement is set. tearDown resets the flags the test changes.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick-settings tile. */
@RunWith(RobolectricTestRunner.class)
public class MyTileServiceTest {

    @After
    public void tearDown() {
        NotificationService.bAutoenableonmovement_mode = false;
        NotificationService.benabled = true;
    }

    @Test
    public void tapTogglesReadingAndTileShowsIt() {
        // Every auto mode is cleared first so the first two taps are accepted.
        NotificationService.bAutoenableoncharge_mode = false;
        NotificationService.bcheck_if_locked = false;
        NotificationService.bAutoenableonmovement_mode = false;
        NotificationService.bConnectAndStart_mode = false;
        NotificationService.benabled = false;
        MyTileService service = Robolectric.buildService(MyTileService.class).create().get();
        // onStartListening draws the tile from benabled, which is false here.
        service.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
        assertEquals("FNR OFF", service.getQsTile().getLabel());

        // The first tap turns benabled from false to true and redraws the tile as active.
        service.onClick();
        assertTrue(NotificationService.benabled);
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertEquals("FNR ON", service.getQsTile().getLabel());

        service.onClick();
        assertFalse(NotificationService.benabled);
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());

        // auto-enable on movement owns the state: the tap is refused and the tile stays off
        NotificationService.bAutoenableonmovement_mode = true;
        service.onClick();
        assertFalse(NotificationService.benabled);
        assertEquals("FNR OFF", service.getQsTile().getLabel());
    }
}
