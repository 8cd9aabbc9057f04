// Stands in for Capacitor's Plugin (Capacitor is not served by any registry here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Base of a native plugin. BridgeActivity makes it, hands it the activity, then calls load(). */
public class Plugin {

    /** Set by BridgeActivity before load(). */
    BridgeActivity bridge;

    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    /**
     * Typed as Activity here, while Capacitor's Plugin returns an AppCompatActivity.
     */
    public Activity getActivity() {
        return bridge;
    }

    public Context getContext() {
        return bridge;
    }

    /** Reaches the JS side's listeners for this plugin's event, on the calling thread. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }
}
