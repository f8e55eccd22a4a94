package com.fendabex.peltevex.factory;

import com.fendabex.peltevex.oem.IWelneTra;

import welnetra.WelneTra;

/**
 * Hands out the one IWelneTra of the app.
 */
public class WelneTraFactory {
    private static final IWelneTra welneTra = new WelneTra();

    public static IWelneTra get() {
        return welneTra;
    }
}
