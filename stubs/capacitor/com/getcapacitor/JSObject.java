// Stands in for Capacitor's JSObject (Capacitor is not served by any registry here).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object handed to the JS side; its puts throw no checked exception. */
public class JSObject extends JSONObject {

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    /** A null value removes the key, as in org.json. */
    @Override
    public JSObject put(String key, Object value) {
        // A JSONException is rethrown here as IllegalArgumentException, whereas Capacitor's
        // JSObject swallows it and returns itself.
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Only a null key or a non-finite number gets here: both are the caller's slip.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
