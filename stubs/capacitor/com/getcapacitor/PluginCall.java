// Stands in for Capacitor's PluginCall (Capacitor is not served by any registry here).
package com.getcapacitor;

/**
 * One call from the JS side to a plugin method. The caller (whoever holds the activity) makes
 * it, passes it to BridgeActivity.callPluginMethod and reads what the plugin resolved.
 */
public class PluginCall {

    private volatile JSObject resolved;

    public void resolve(JSObject data) {
        // Only stores the data, while Capacitor's resolve sends it to the JS side.
        resolved = data;
    }

    /** What the plugin resolved, or null while it has not. */
    public JSObject getResolved() {
        return resolved;
    }
}
