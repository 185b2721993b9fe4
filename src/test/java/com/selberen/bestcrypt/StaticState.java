package com.selberen.bestcrypt;

import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.util.TimeoutHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Static state that outlives a test in the shared sandbox: the bus, the local broadcast manager and
 * the idle timer (each test's application is a new process, but a test class's tests share one
 * JVM). Robolectric leaves a test's activities resumed, so without a reset they would still answer
 * the next test's messages and broadcasts. The reset runs before each test's application is created
 * (a Robolectric plugin, META-INF/services), so what the application sets up stays.
 */
public final class StaticState implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.<Map<?, ?>>getField(OttoBus.INSTANCE, "handlersByType").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TimeoutHandler.class, "mInstance", null);
    }

    /** Storages an earlier test left open: a new process has none. */
    public static void reset() {
        Storages.closeAllStorages(RuntimeEnvironment.getApplication());
    }
}
