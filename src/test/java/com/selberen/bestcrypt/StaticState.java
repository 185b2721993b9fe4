package com.selberen.bestcrypt;

import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.ottobus.OttoBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Static state that outlives a test in the shared sandbox: the open storages, the bus and the local
 * broadcast manager. Robolectric leaves a test's activities resumed, so without a reset they would
 * still answer the next test's messages and broadcasts.
 */
public final class StaticState {

    private StaticState() {
    }

    public static void reset() {
        Storages.closeAllStorages(RuntimeEnvironment.getApplication());
        ReflectionHelpers.<Map<?, ?>>getField(OttoBus.INSTANCE, "handlersByType").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
