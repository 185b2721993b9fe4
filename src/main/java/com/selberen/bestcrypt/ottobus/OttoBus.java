package com.selberen.bestcrypt.ottobus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide event bus. Every post comes from onPostExecute or a click handler, and handlers
 * register in lifecycle callbacks, so the bus is confined to the main thread.
 */
public final class OttoBus {
    public static final Bus INSTANCE = new Bus(ThreadEnforcer.MAIN);

    private OttoBus() {
    }
}
