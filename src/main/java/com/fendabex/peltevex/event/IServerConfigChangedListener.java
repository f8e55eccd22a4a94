/*
 * One callback without arguments, so listeners receive only the notice.
 */
package com.fendabex.peltevex.event;

/**
 * Called by EventHandler.fireServerConfigChanged.
 */
public interface IServerConfigChangedListener {
    void onServerConfigChanged();
}
