/*
 * Helpers that let Robolectric tests see Firebase Analytics events. startFirebase wires the
 * measurement service into the test app and turns on the FA log tag. awaitEvent then polls the
 * captured log for a matching event line. It waits through idleUntil, which alternates draining
 * the main looper with short sleeps.
 */
package com.quarotor.branded;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs the app's background work under Robolectric and reads the Firebase events it logs. */
public class TestSupport {

    /** Lets Firebase Analytics log the app's events to the "FA" log. */
    public static void startFirebase(Application app) {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class).create().get();
        // Hands out the binder of a locally created AppMeasurementService whenever the app binds
        // to that component, so analytics can bind inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppMeasurementService.class),
                service.onBind(new Intent("com.google.android.gms.measurement.START")));
    }

    /** Waits for the event with that name whose log line holds all the given parts. */
    public static void awaitEvent(String name, String... parts) {
        idleUntil(() -> ShadowLog.getLogsForTag("FA").stream().anyMatch(item ->
                item.msg.startsWith("Logging event: origin=app,name=" + name + ",")
                        && Arrays.stream(parts).allMatch(item.msg::contains)));
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the ten-second limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
