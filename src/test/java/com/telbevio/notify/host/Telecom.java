package com.telbevio.notify.host;

import android.telecom.TelecomManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Host stand-in for the phone's telecom service (as a shadow: @Config(shadows = Telecom.class)):
 * Robolectric's TelecomManager ignores acceptRingingCall; this one counts the calls answered, and
 * Device takes each such call off hook.
 */
@Implements(TelecomManager.class)
public class Telecom extends ShadowTelecomManager {

    /** Ringing calls the app answered. */
    public static int answered;

    @Implementation
    @Override
    protected void acceptRingingCall() {
        answered++;
    }
}
