package ai.talbeto.keyboard;

import android.os.Bundle;
import android.window.WindowTokenClient;
import android.window.WindowTokenClientController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the part of the system's window manager that Robolectric leaves out: it attaches an input
 * method's window context to the display, so that the input method can take the window token that
 * the system hands it and show its window. Named in robolectric.properties.
 */
@Implements(value = WindowTokenClientController.class, isInAndroidSdk = false)
public class ShadowWindowTokenClientController {
    @Implementation
    protected boolean attachToDisplayArea(WindowTokenClient client, int type, int displayId, Bundle options) {
        // Reports success without attaching anything, so the input method can use the token it is
        // handed and show its window.
        return true;
    }
}
