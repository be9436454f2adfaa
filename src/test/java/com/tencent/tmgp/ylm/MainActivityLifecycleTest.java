/*
 * Checks MainActivity's lifecycle wiring under Robolectric. Launching must register the three
 * GCloud lifecycle observers, send the game 1003, switch the window to immersive mode and start
 * the memory profiler thread. Every callback must reach GCloudAppLifecycle in the order Android
 * delivers it, and the profiler thread must end after destroy. A flip between the two landscape
 * rotations must be reported to the game a second time. Forwarded calls are read from the
 * GCloudAppLifecycle log, where the first word of each entry names the callback.
 */
package com.tencent.tmgp.ylm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLifecycleTest {
    @Test
    public void everyLifecycleCallbackReachesGCloudAndTheProfilerRunsUntilDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The static singleton must be this very activity once setup has run.
        assertSame(activity, MainActivity.GetInstance());
        assertTrue(GCloudAppLifecycle.Instance.observers.containsAll(Arrays.asList(
                "com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle",
                "com.tencent.gcloud.GCloudAppLifecycleListener",
                "com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle")));
        assertEquals(Arrays.asList("1003"), GameMessages.to("UIRoot_YL", "OnJavaObjectNotify"));
        // Only the three immersive bits are compared; the mask drops any other flags the decor
        // view carries.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // MemoryProfiler keeps the thread in a static field; it is captured now so it can be
        // joined after destroy.
        Thread profiler = MemoryProfiler.getMemoryThread;
        assertTrue(profiler.isAlive());

        // This runs a second full foreground cycle plus a new intent, and each step adds its
        // callback to the expected list below.
        controller.pause().stop().restart().resume().newIntent(new Intent("game.notify"));
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        controller.pause().stop().destroy();

        // The join waits at most two seconds, so a thread that never stops fails the next
        // assertion instead of hanging the test.
        profiler.join(2000);
        assertFalse(profiler.isAlive());
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GCloudAppLifecycle.TAG)) {
            // Only entries starting with "on" are callbacks, and only their first word is kept, so
            // anything logged after the name is ignored.
            if (item.msg.startsWith("on")) calls.add(item.msg.split(" ")[0]);
        }
        // onStart and onResume appear twice because of the restart, with onRestart between the
        // first onStop and the second onStart.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                "onResume", "onNewIntent", "onActivityResult", "onRequestPermissionsResult",
                "onPause", "onStop", "onDestroy"), calls);
    }

    @Test
    @Config(qualifiers = "land")
    public void aFlipBetweenTheLandscapeRotationsTellsTheGameAgain() {
        // The activity is only created at first, so the accelerometer exists before the remaining
        // lifecycle steps register the listener.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        controller.setup();
        // In the land configuration the display starts at rotation 90.
        assertTrue(MainActivity.IsRotation90());

        // The display turns to 270 before the readings arrive, so the listener sees the other
        // landscape side.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Two readings with a strong negative x, the second slightly tilted, each with its own
        // timestamp.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).setTimestamp(1).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.6f, 2f, 0}).setTimestamp(2).build(), accelerometer);

        // The first 1003 comes from launch, as in the previous test, and the second from the flip.
        assertEquals(Arrays.asList("1003", "1003"), GameMessages.to("UIRoot_YL", "OnJavaObjectNotify"));
    }

    @Test
    public void theApplicationIsTheMultidexMainApplication() {
        // The Robolectric application is the manifest's application class, MainApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    }
}
