package com.fendabex.peltevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.util.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.GatewayStub;
import stubs.StubData;

/**
 * Starts the gateway stand-in on a free port of this machine, points the app's own settings at it
 * and resets the app's process-wide state, so that each test starts the app as a user would.
 * The stand-ins' TLS runs in the same JVM as the app, on the JDK's own provider, not Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    protected StubData data;
    protected GatewayStub gateway;
    protected Application app;
    protected SharedPreferences prefs;
    private Set<Thread> threadsBefore;

    @Before
    public void startGateway() throws Exception {
        threadsBefore = Thread.getAllStackTraces().keySet();
        data = StubData.load();
        gateway = new GatewayStub(data);
        gateway.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = Statics.getPrefs(app);
        resetStatic(Settings.class, "_instance");
        resetStatic(EventHandler.class, "_instance");
        resetStatic(Statics.class, "releaseCodeQueue");
        // The app's start makes the ResourceManager once per process; each test has its own app
        resetStatic(ResourceManagerFactory.class, "_instance");
        Statics.restrictionsApplied = false;
        Statics.isOpenInContext = false;
        MainActivity.cameFromSubActivity = false;
        // A device answers an empty bundle when no managed settings are given
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(new Bundle());
    }

    @After
    public void stopGateway() {
        // The app's worker threads still talking to a stand-in answer here, not in the next test
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                !threadsBefore.contains(thread) && thread.getName().startsWith("Thread-") && thread.getState() == Thread.State.RUNNABLE)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
        gateway.stop();
    }

    /** Stores the gateway's address as the settings page would. */
    protected void storeGateway() {
        prefs.edit().putString(Statics.PREFS_GATEWAY_HOST, "localhost")
            .putInt(Statics.PREFS_GATEWAY_PORT, gateway.port()).apply();
    }

    protected ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-ins. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
