package de.weldetia.stashcat;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Test-only: on a device Debug.stopMethodTracing() without a running trace only logs; Robolectric's
 * ShadowDebug throws "Tracing is not started." (MainPreferenceFragment.onViewCreated calls it).
 */
@Implements(Debug.class)
public class ShadowDebugNoTrace extends ShadowDebug {

    @Implementation
    protected static void stopMethodTracing() {
    }
}
