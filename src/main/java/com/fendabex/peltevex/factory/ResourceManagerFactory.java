package com.fendabex.peltevex.factory;

import android.content.Context;

import com.fendabex.peltevex.util.ResourceManager;

/**
 * Holds the process-wide ResourceManager. The app's start calls init with a Context before any
 * page asks for it.
 */
public class ResourceManagerFactory {
    private static ResourceManager _instance;

    /**
     * Creates the manager on the first call; later calls keep the existing one. The application
     * context is kept, so no activity is held.
     */
    public static synchronized void init(Context context) {
        if (_instance == null) {
            _instance = new ResourceManager(context.getApplicationContext());
        }
    }

    public static synchronized ResourceManager get() {
        if (_instance == null) {
            throw new IllegalStateException("ResourceManagerFactory.init has not been called");
        }
        return _instance;
    }
}
