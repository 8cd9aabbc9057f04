// Stands in for Capacitor's JSArray (Capacitor is not served by any registry here).
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the JS side. */
public class JSArray extends JSONArray {
}
