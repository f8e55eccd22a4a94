/*
 * Process-wide registry that tells components when the server configuration changes or when the
 * page position changes. Callers get the single instance through get() and register listeners.
 * Code that sees a change calls the matching fire method, which calls each registered listener in
 * turn. Listeners are stored by class name, so each event type keeps at most one listener per
 * class. Setting the public mayFireEvents flag to false silences both fire methods.
 */
package com.fendabex.peltevex.event;

import java.util.concurrent.ConcurrentHashMap;

public class EventHandler {
    /**
     * Created lazily on the first call to get().
     */
    private static EventHandler _instance;
    /**
     * Keyed by the listener's class name. ConcurrentHashMap lets listeners register or unregister
     * while a fire loop iterates its values, without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, IServerConfigChangedListener> serverConfigChangedListeners = new ConcurrentHashMap<String, IServerConfigChangedListener>();
    private final ConcurrentHashMap<String, IPageChangeListener> pageChangeListeners = new ConcurrentHashMap<String, IPageChangeListener>();
    public boolean mayFireEvents = true;

    private EventHandler() {
    }

    public static EventHandler get() {
        if (_instance == null) {
            _instance = new EventHandler();
        }
        return _instance;
    }

    public void registerServerChangedListener(IServerConfigChangedListener listener) {
        // A second instance of an already registered class is ignored, and the first one keeps
        // receiving events.
        if (!serverConfigChangedListeners.containsKey(listener.getClass().getName())) {
            serverConfigChangedListeners.put(listener.getClass().getName(), listener);
        }
    }

    public void unregisterServerChangedListener(IServerConfigChangedListener listener) {
        // Removal goes by class name, so any instance of the class removes whichever instance was
        // registered.
        serverConfigChangedListeners.remove(listener.getClass().getName());
    }

    public void fireServerConfigChanged() {
        for (IServerConfigChangedListener configChangedListener : serverConfigChangedListeners.values()) {
            // The flag is read once per listener, so clearing it during a fire skips the listeners
            // not yet reached.
            if (mayFireEvents) {
                configChangedListener.onServerConfigChanged();
            }
        }
    }

    public void registerPageChangeListener(IPageChangeListener listener) {
        if (!pageChangeListeners.containsKey(listener.getClass().getName())) {
            pageChangeListeners.put(listener.getClass().getName(), listener);
        }
    }

    public void unregisterPageChangeListener(IPageChangeListener listener) {
        pageChangeListeners.remove(listener.getClass().getName());
    }

    public void firePageChange(int position) {
        for (IPageChangeListener pageChangeListener : pageChangeListeners.values()) {
            if (mayFireEvents) {
                pageChangeListener.onPageChange(position);
            }
        }
    }
}
