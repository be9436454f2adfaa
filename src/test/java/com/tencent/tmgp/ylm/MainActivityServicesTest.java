/*
 * Exercises MainActivity's static device services the way the game's scripts call them, launching
 * a fresh activity at the start of each test. Robolectric shadows provide the wake lock, settings,
 * app ops, sensors, clipboard, permissions, telephony, alarms, media scanner and display cutout.
 * Each test sets the shadow state it needs, calls the entry point, and reads the outcome back from
 * the shadow or from the return value. Values that reach the game as integers are checked as plain
 * codes: 0 and -1 for permissions, 0 and 1 for brightness mode, 0 to 3 for carriers.
 */
package com.tencent.tmgp.ylm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

/** MainActivity's device services, called as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServicesTest {
    /**
     * Each test gets a fresh directory for media and music files, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is Robolectric's application for the current test, used to reach system services and
     * their shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and visible, so the activity is fully up before any entry
     * point is called.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** WRITE_SETTINGS is an app op that the user sets on the app's settings screen, not a runtime grant. */
    private void writeSettingsMode(int mode) {
        // The op is set for this app's own uid and package; MODE_ALLOWED lets the brightness and
        // mode writes through, while MODE_DEFAULT without a grant leaves them refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void keepScreenOnHoldsOneWakeLockUntilOff() {
        launch();
        MainActivity.SetKeepScreenOn();
        // The second call is deliberate: after two calls a single SetKeepScreenOff still releases
        // the latest lock, so repeat calls don't stack extra holds.
        MainActivity.SetKeepScreenOn();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        MainActivity.SetKeepScreenOff();
        assertFalse(lock.isHeld());
    }

    @Test
    public void brightnessIsWrittenOnTheMainThreadInManualModeAndTheModeReadsBack() throws Exception {
        launch();
        writeSettingsMode(AppOpsManager.MODE_ALLOWED);
        ContentResolver resolver = app.getContentResolver();
        // The test starts at brightness 30 in automatic mode, so the later set has to change both
        // the value and the mode.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // 1 means automatic and 0 manual, as the two SetCurrentScreenMode round trips below
        // confirm.
        assertEquals(1, MainActivity.GetCurrentScreenMode());

        // 100.7 ends up stored as 100, so the fraction is dropped rather than rounded up.
        MainActivity.SetScreenBrightness(100.7f);
        // The write does not land at once: this polls up to 500 times, 10 ms apart (about five
        // seconds), and idles the main looper each time so a write posted there can run.
        for (int i = 0; i < 500 && MainActivity.GetCurrentScreenBrightness() != 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(100f, MainActivity.GetCurrentScreenBrightness(), 0f);
        // Setting a brightness also switched the mode to manual.
        assertEquals(0, MainActivity.GetCurrentScreenMode());

        MainActivity.SetCurrentScreenMode(1);
        assertEquals(1, MainActivity.GetCurrentScreenMode());
        MainActivity.SetCurrentScreenMode(0);
        assertEquals(0, MainActivity.GetCurrentScreenMode());
    }

    @Test
    public void writeSettingsDeniedWritesNothingAndAsksAgainOnlyWithARationale() {
        MainActivity activity = launch();
        writeSettingsMode(AppOpsManager.MODE_DEFAULT);
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 40);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        ShadowActivity shadowActivity = shadowOf(activity);

        // With no rationale flag set, refused writes request nothing at all, so no permission
        // request is recorded.
        MainActivity.SetScreenBrightnessInner(200);
        MainActivity.SetCurrentScreenMode(1);
        assertNull(shadowActivity.getLastRequestedPermission());

        // Once the rationale flag is on, each refused write requests WRITE_SETTINGS with its own
        // code: 1000001 for brightness and 1000002 for the mode.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_SETTINGS, true);
        MainActivity.SetScreenBrightnessInner(200);
        assertEquals(1000001, shadowActivity.getLastRequestedPermission().requestCode);
        MainActivity.SetCurrentScreenMode(1);
        assertEquals(1000002, shadowActivity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_SETTINGS}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        // Neither round changed the stored values: brightness stays 40 and the mode stays manual
        // (0).
        assertEquals(40f, MainActivity.GetCurrentScreenBrightness(), 0f);
        assertEquals(0, MainActivity.GetCurrentScreenMode());
    }

    @Test
    public void gyroscopeReadingsArriveWhileTheActivityIsInTheForeground() {
        // The activity is only created at first, so the gyroscope exists before resume registers
        // the listener.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        controller.start().resume().visible();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0.5f, -1.25f, 2f}).setTimestamp(1).build());
        // getGyroInfo returns the last reading's three axes exactly as sent, with no scaling.
        assertArrayEquals(new float[]{0.5f, -1.25f, 2f}, activity.getGyroInfo(), 0f);

        controller.pause();
        // Pausing removes the activity itself as a sensor listener, so readings only arrive
        // between resume and pause.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void clipboardTextComesBackUnlessLongerThanTheLimit() {
        launch();
        // "room 1024" is 9 characters long, so the limit decides the result: 9 returns the text,
        // and 8 returns the empty string rather than a cut-off prefix.
        MainActivity.CopyDataToClipboard("room 1024");

        assertEquals("room 1024", MainActivity.GetTextFromClipboard(9));
        assertEquals("", MainActivity.GetTextFromClipboard(8));
        // GetDataFromClipboard has no length limit.
        assertEquals("room 1024", MainActivity.GetDataFromClipboard());
    }

    @Test
    public void permissionsAreAskedForReportedAndTheSettingsScreenOpened() {
        MainActivity activity = launch();
        // Only RECORD_AUDIO is granted, so it is the single 0 in the permission report below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity shadowActivity = shadowOf(activity);

        // With RECORD_AUDIO already granted, request code 100 asks only for the two voice-related
        // permissions still missing, in this order.
        MainActivity.CheckVoicePermission();
        assertEquals(100, shadowActivity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        MainActivity.RequestSinglePermission(Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        // The last request is still the camera one afterwards, so checkPermissions made no request
        // of its own here.
        MainActivity.checkPermissions();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertTrue(MainActivity.isAllPermissionsAllowed());

        // The report is a fixed list of name:state pairs, 0 for granted and -1 for denied, each
        // pair ending in a semicolon, the last one included.
        assertEquals("android.permission.WAKE_LOCK:-1;android.permission.WRITE_SETTINGS:-1;"
                + "android.permission.READ_PHONE_STATE:-1;android.permission.RECORD_AUDIO:0;"
                + "android.permission.MODIFY_AUDIO_SETTINGS:-1;android.permission.WRITE_EXTERNAL_STORAGE:-1;"
                + "android.permission.INTERNET:-1;", MainActivity.GetAppAllPermissions());
        // Single lookups use the same codes; CAMERA is -1 even though it was requested, because
        // requesting grants nothing.
        assertEquals(0, MainActivity.GetOnePermissionState(Manifest.permission.RECORD_AUDIO));
        assertEquals(-1, MainActivity.GetOnePermissionState(Manifest.permission.CAMERA));

        // This opens the app-details settings screen, addressed by a package: URI built from the
        // package name alone.
        MainActivity.jumpToSetting();
        Intent settings = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.tencent.tmgp.ylm", null), settings.getData());
    }

    @Test
    public void deviceAndNetworkFacts() throws Exception {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("860000000000001");
        assertEquals("860000000000001", MainActivity.GetDeviceID());
        ShadowBuild.setModel("MI 9");
        assertEquals("MI 9", MainActivity.getSystemModel());
        // GetAPILevel returns the SDK level of the running environment, here 35.
        assertEquals(35, MainActivity.GetAPILevel());

        // os.arch is a JVM-wide property, so the old value is restored in finally even when an
        // assertion fails.
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "x86_64");
            // An x86_64 architecture name counts as x86, and aarch64 does not.
            assertTrue(MainActivity.isX86StructureCPU());
            System.setProperty("os.arch", "aarch64");
            assertFalse(MainActivity.isX86StructureCPU());
        } finally {
            System.setProperty("os.arch", arch);
        }

        // One running process for this package with an arbitrary pid; GetProcessImportance reports
        // that process's importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.tencent.tmgp.ylm", 4242, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE, MainActivity.GetProcessImportance());

        // The result stays false until a package of that name is installed in the shadow package
        // manager.
        assertFalse(MainActivity.HasSetupApp("com.tencent.qqmusic"));
        PackageInfo qqMusic = new PackageInfo();
        qqMusic.packageName = "com.tencent.qqmusic";
        shadowOf(app.getPackageManager()).installPackage(qqMusic);
        assertTrue(MainActivity.HasSetupApp("com.tencent.qqmusic"));

        // A resolvable name comes back as an address string, and localhost resolves to a loopback
        // address.
        assertTrue(InetAddress.getByName(MainActivity.GetHostByName("localhost")).isLoopbackAddress());
        // A name that cannot resolve is returned unchanged, not as null or an empty string; the
        // .invalid suffix never resolves.
        assertEquals("no-such-host.invalid", MainActivity.GetHostByName("no-such-host.invalid"));
    }

    @Test
    public void imsiPrefixesGiveTheCarrier() {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Each row holds the expected carrier code followed by the IMSI prefixes that map to it:
        // one prefix gives 0, three give 1, two give 2 and two give 3.
        String[][] groups = {{"0", "31026"}, {"1", "46000", "46002", "46007"}, {"2", "46001", "46006"}, {"3", "46003", "46005"}};
        for (String[] group : groups) {
            for (int i = 1; i < group.length; i++) {
                // Ten digits pad each five-digit prefix to a full 15-digit IMSI, so only the
                // leading five digits decide the code.
                shadowOf(telephony).setSubscriberId(group[i] + "1234567890");
                // The prefix serves as the assertion message, so a failure names the prefix that
                // broke.
                assertEquals(group[i], Integer.parseInt(group[0]), MainActivity.GetIMSIType());
            }
        }
        // A missing subscriber ID also gives 0.
        shadowOf(telephony).setSubscriberId(null);
        assertEquals(0, MainActivity.GetIMSIType());
    }

    @Test
    public void mediaGoesToTheScannerAndLocalMusicIsFoundByName() throws Exception {
        launch();
        // Robolectric's default graphics can't decode a file, so the image is one the game has not
        // written yet: the gallery insert fails with the FileNotFoundException that ScanFile catches.
        File image = new File(folder.getRoot(), "screenshot.png");
        // The path reaches the media scanner even though no file exists, and the scanner records
        // its absolute form.
        MainActivity.ScanFile(image.getPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(image.getAbsolutePath()));

        File music = folder.newFolder("music");
        // The file names follow "title - artist.mp3", and only the first file contains both the
        // artist and the title fragment searched for below.
        new File(music, "晴天之后 - 林小北.mp3").createNewFile();
        new File(music, "夜行列车 - 陈一舟.mp3").createNewFile();
        // A match returns the bare file name, not the full path, and needs both artist and title
        // in it: in the second call each file matches only one of the two, so the result is empty.
        assertEquals("晴天之后 - 林小北.mp3", MainActivity.GetLocalMusicFullPath(music.getPath(), "林小北", "晴天"));
        assertEquals("", MainActivity.GetLocalMusicFullPath(music.getPath(), "陈一舟", "晴天"));
        // A missing directory gives the empty string, not an exception.
        assertEquals("", MainActivity.GetLocalMusicFullPath(new File(folder.getRoot(), "missing").getPath(), "", "晴天"));
    }

    @Test
    public void restartSetsAnAlarmForTheLaunchIntentThenFinishesAndKills() {
        MainActivity activity = launch();
        // The time is taken before the call so the alarm's trigger time can be bounded on both
        // sides.
        long now = System.currentTimeMillis();

        MainActivity.DoRestart();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must lie 200 ms after some moment between now and the end of DoRestart, on
        // the RTC wall clock.
        assertTrue(alarm.getTriggerAtMs() >= now + 200 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 200);
        // The alarm's pending intent relaunches MainActivity.
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The activity finishes and the process kills itself, so only the alarm brings the game
        // back.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void notchRectsAndRotationComeFromTheDisplay() {
        // The cutout is set on the display before launch: a 100-pixel top inset and one top
        // bounding rectangle from x 400 to 680.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 100, 0, 0), null, new Rect(400, 0, 680, 100), null, null));
        MainActivity activity = launch();
        // Idling runs anything the activity posted during launch before the notch values are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MainActivity.IsNotchAPIAvaliable());
        assertTrue(MainActivity.IsNotchScreen());
        // 280 is the width of the only rectangle (680 - 400), reported as the left value; the
        // right value is 0.
        assertEquals(280, MainActivity.GetNotchHeightLeft());
        assertEquals(0, MainActivity.GetNotchHeightRight());
        assertFalse(MainActivity.IsRounderScreen());
        // Launching asks for the short-edges cutout mode, so content is laid out into the cutout
        // area.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // Rotation is read from the display at call time, so changing it after launch changes the
        // answers.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertTrue(MainActivity.IsRotation270());
        assertFalse(MainActivity.IsRotation90());
    }

    @Test
    public void notchSettingFollowsTheVendorSettings() {
        launch();
        ContentResolver resolver = app.getContentResolver();
        // For the first manufacturer string, the Secure value display_notch_status reads inverted:
        // 1 means the setting is off and 0 means it is on.
        ShadowBuild.setManufacturer("HUAWEI");
        Settings.Secure.putInt(resolver, "display_notch_status", 1);
        assertFalse(MainActivity.NotchSettingIsOpen());
        Settings.Secure.putInt(resolver, "display_notch_status", 0);
        assertTrue(MainActivity.NotchSettingIsOpen());

        ShadowBuild.setManufacturer("Xiaomi");
        // For the second manufacturer string, the Global value force_black at 1 reads as off.
        Settings.Global.putInt(resolver, "force_black", 1);
        assertFalse(MainActivity.NotchSettingIsOpen());

        ShadowBuild.setManufacturer("OPPO");
        // Any other manufacturer reads as on, even with force_black still at 1.
        assertTrue(MainActivity.NotchSettingIsOpen());
    }
}
