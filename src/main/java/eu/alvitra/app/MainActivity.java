/*
 * A Capacitor BridgeActivity that adds ShareTargetPlugin to the bridge, so the web side can call
 * it.
 */
package eu.alvitra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the launcher and the share target (see the manifest). */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge loads them in super.onCreate.
        registerPlugin(ShareTargetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
