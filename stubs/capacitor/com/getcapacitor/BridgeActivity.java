// Stands in for Capacitor's BridgeActivity (Capacitor is not served by any registry here).
// No WebView and no JS engine: whoever holds the activity plays the JS side through
// callPluginMethod and addListener.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Loads the registered plugins when created and passes each new intent on to them. */
public class BridgeActivity extends Activity {

    /**
     * Capacitor's BridgeActivity extends AppCompatActivity and keeps its plugins in a Bridge,
     * while this stub extends Activity and keeps them in these maps.
     */
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    /** Keyed by "pluginName/eventName". Plugins may notify from any thread. */
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    /** Called before super.onCreate, as a subclass's onCreate does. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin p;
            try {
                p = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plugin " + c.getName(), e);
            }
            p.bridge = this;
            plugins.put(nameOf(p), p);
            p.load();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }

    /** The JS side's call of pluginName.methodName(); the plugin resolves the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p == null) throw new IllegalArgumentException("no plugin " + pluginName);
        try {
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(methodName + " is not a @PluginMethod");
            }
            m.invoke(p, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("no method " + pluginName + "." + methodName, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** The JS side's pluginName.addListener(eventName, listener); may precede onCreate. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(pluginName + "/" + eventName, k -> new CopyOnWriteArrayList<>())
                    .add(listener);
        }
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        List<Consumer<JSObject>> ls;
        synchronized (listeners) {
            ls = listeners.get(nameOf(plugin) + "/" + eventName);
        }
        if (ls != null) for (Consumer<JSObject> l : ls) l.accept(data);
    }

    private static String nameOf(Plugin p) {
        return p.getClass().getAnnotation(CapacitorPlugin.class).name();
    }
}
