/*
 * Connects the Unity game's script side to Android services. Each activity lifecycle callback is
 * forwarded to GCloudAppLifecycle. Static methods, called from script, cover wake locks, screen
 * brightness and mode, clipboard, runtime permissions, device queries, notch geometry and the
 * music player wrapper. onCreate fills the static service handles, mContext, mWindow and
 * m_instance and builds the screen adapter, and most static methods read those fields, so they
 * depend on onCreate having run. Results go back to script through UnitySendMessage as string
 * codes, and gyroscope samples are kept in a shared array while the activity is resumed.
 */
package com.tencent.tmgp.ylm;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.tmgp.ylm.qplay.XQPlay;
import com.tencent.tmgp.ylm.screen.AScreen;
import com.tencent.tmgp.ylm.screen.ScreenHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity implements SensorEventListener{
    /**
     * Request code used by RequestPermission, CheckVoicePermission, checkPermissions and
     * RequestSinglePermission; onRequestPermissionsResult reports results to script only when they
     * carry this code.
     */
    public final int PermissionRequestCode = 100;

    /**
     * Script object that receives the permission outcome codes sent from
     * onRequestPermissionsResult.
     */
    private static final String UNITY_GAME_OBJECT = "EnterGamePanel";
    /**
     * Script object told to redo its notch layout, once when the window attaches and again when
     * the display turns between the two landscape rotations.
     */
    private static final String UNITY_UI_ROOT = "UIRoot_YL";
    /**
     * Method name invoked on both script objects above; the code string is its single argument.
     */
    private static final String UNITY_FUNCTION = "OnJavaObjectNotify";
    /**
     * Sent when some permissions from a code-100 request stay denied but each denied one can still
     * show a rationale.
     */
    private static final String PERMISSION_CODE = "1002";
    /**
     * Sent when at least one denied permission no longer shows a rationale, so asking again from
     * the app cannot bring up the dialog.
     */
    private static final String PERMISSION_CODE_DONT_NOTIFY = "10021";
    private static final String NOTCH_CODE = "1003";
    /**
     * Set in onCreate and, if still null, in onAttachedToWindow; the static helpers dereference
     * it, so calling them before onCreate throws NullPointerException.
     */
    private static MainActivity m_instance = null;
    private static PowerManager mPowerManager = null;
    /**
     * Created lazily by SetKeepScreenOn and made non-reference-counted, so one release ends any
     * number of earlier acquires.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private static TelephonyManager mTelephonyManager = null;

    /**
     * Only one of these two clipboard handles is filled in onCreate, chosen by API level 11, and
     * the clipboard helpers test the same level to pick which one to use.
     */
    private static ClipboardManager mClipboardManagerNew = null;
    private static android.text.ClipboardManager mClipboardManagerOld = null;

    /**
     * Permission array passed when the brightness and mode setters ask again for the
     * write-settings permission.
     */
    static final String reqWriteSetting[] = { "android.permission.WRITE_SETTINGS" };

    private static ContentResolver mContentResolver;
    private static Context mContext = null;
    private static final int REQUEST_CODE = 1001;
    /**
     * Value written through reflection into layoutInDisplayCutoutMode in InitNotch; it equals the
     * platform's short-edges cutout mode constant.
     */
    private final static int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = 1;
    private static Bundle m_SavedInstance = null;
    /**
     * This list is empty, so checkPermissions returns early and isAllPermissionsAllowed is always
     * true.
     */
    private static final String[] needPermissions = new String[]{
    };
    /**
     * Result codes of CheckShowPermissionWriteSetting: the setters write the setting for GRANTED
     * and for -1, ask again for SHOW, and return without acting for DONOT_SHOW.
     */
    private static final int PERMISSION_GRANTED = 0; // 已授权
    private static final int PERMISSION_NOT_GRANTED_AND_SHOW = 1; // 因为之前已经禁止过一次，所以不可以再继续申请
    private static final int PERMISSION_NOT_GRANTED_AND_DONOT_SHOW = 2; // 因为之前没有禁止过，所以可以再次申请
    private static final int PERMISSION_LOWER_THAN_ANDROID6 = -1;  //6.0以前


    /**
     * Window captured in onCreate; the screen adapter is built from it, and InitNotch installs its
     * inset listener on its decor view.
     */
    private static Window mWindow = null;

    /**
     * m_Qplay starts null, and only QP_Init or QP_ReConnect create it, so the other QP_ methods do
     * nothing until one of those has run.
     */
    public MainActivity()
    {
        m_Qplay = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The listener is registered only for the gyroscope. Each event overwrites the three axis
     * rates, in radians per second, inside the same array object that getGyroInfo hands out.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() ==  Sensor.TYPE_GYROSCOPE ){
            if (gyroInfo != null) {
                gyroInfo[0] = event.values[0];
                gyroInfo[1] = event.values[1];
                gyroInfo[2] = event.values[2];
            }
        }
    }

    /**
     * Returns the live array, not a copy, so a caller keeping the reference sees each later sample
     * without calling again.
     */
    public float[] getGyroInfo(){
        return gyroInfo;
    }

    /***
     * 从类名获取单实例
     */
    public static MainActivity GetInstance()
    {
        return m_instance;
    }

    /**
     * Linear scan of installed packages for an exact package name match; it needs mContext from
     * onCreate, and it returns false when the list is null.
     */
    public static boolean HasSetupApp(String appPackageName) {
        PackageManager packageManager =  mContext.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if(pinfo != null){
            for(int i=0;i<pinfo.size();i++){
                String pn = pinfo.get(i).packageName;
                if (pn.equals(appPackageName))
                {
                    return true;
                }
            }
        }
        else
        {
            Log.i("ApolloTest", "getInstalledPackages fail");
        }

        return false;
    }

    /**
     * The instance is filled only if still null. The screen adapter is told to draw into the notch
     * area before script is notified, so script reads the updated geometry. The rotation is then
     * cached so the listener reports only real changes between the two landscape directions.
     */
    @Override
    public void onAttachedToWindow() {
        if(m_instance == null) {
            m_instance = this;
        }
        super.onAttachedToWindow();
        mScreen.setDisplayInNotch();
        UnityPlayer.UnitySendMessage(UNITY_UI_ROOT, UNITY_FUNCTION, NOTCH_CODE);

        m_cacheRotation = mScreen.GetRotation();
        // Fires on raw sensor angle changes, often and on small tilts. The display rotation is
        // re-read from the adapter and the angle argument is ignored. Example: cache 90, turn to 0
        // (skipped, cache stays 90), back to 90 (equal, no message), then to 270 (differs, cache
        // becomes 270, message sent).
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = mScreen.GetRotation();
                if (rotation != m_cacheRotation && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
                {
                    m_cacheRotation = rotation;
                    UnityPlayer.UnitySendMessage(UNITY_UI_ROOT, UNITY_FUNCTION, NOTCH_CODE);
                }
            }
        };
        // Enabled here and disabled in onDestroy; the listener keeps running between those two
        // calls.
        mOrientationListener.enable();
    }

    /**
     * First asks the plugin utility class to load the library through reflection. loadLibrary is
     * called statically, so the class object passed as receiver is ignored. A missing class or
     * method, or an exception raised inside the call, leads to the fallback System.loadLibrary
     * with the same name.
     */
    public static void loadPluginByReflection(String pluginName){
        try {
            Class<?> clazz = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadMethod = clazz.getDeclaredMethod("loadLibrary", String.class);
            loadMethod.invoke(clazz, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            }
            catch(Exception eOther)
            {
                eOther.printStackTrace();
            }
        }
    }

    /**
     * Runs once, when the class is initialized and before any instance exists, so these native
     * libraries are loaded, in this order, before onCreate and before any script call.
     */
    static
    {
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("GVoice");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("MSDKPIXCore");
        loadPluginByReflection("apm");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("tersafe");
    }

    /**
     * Drops null entries and already granted ones, then asks only for the rest. Example:
     * RECORD_AUDIO granted and WRITE_EXTERNAL_STORAGE not gives a request for
     * WRITE_EXTERNAL_STORAGE alone. When everything is granted no request is made, so no result
     * callback follows.
     */
    private void RequestPermission(Activity activity, List<String> permissions, int requestCode)
    {
        if (activity == null || permissions == null)
            return;
        List<String> notGranted = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); ++i)
        {
            String permission = permissions.get(i);
            if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(),permission) != PackageManager.PERMISSION_GRANTED)
            {
                notGranted.add(permission);
            }
        }
        if (notGranted.size() > 0) {
            ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[notGranted.size()]), requestCode);
        }
    }


    /**
     * The order matters: lifecycle observers are added before the lifecycle's own onCreate, the
     * static service handles and mWindow are filled, then m_instance and mScreen are set before
     * InitNotch, whose listener uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_SavedInstance = savedInstanceState;
        super.onCreate(savedInstanceState);
        // Observers are registered by class name before Instance.onCreate is called below.
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);

        mContext = this.getApplicationContext();
        ActivityManager am = null;
        if (mContext != null)
        {
            am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
        // am stays null if there is no application context; the profiler thread started from here
        // is torn down in onDestroy through DestroyThread.
        MemoryProfiler.init(mContext, am);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // API 11 added the ClipData-based clipboard service; older levels return the text-only
        // manager for the same service name.
        if(Build.VERSION.SDK_INT >= 11)
            mClipboardManagerNew = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        else
            mClipboardManagerOld = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        mContentResolver  = getContentResolver();
        mWindow = getWindow();

        // Always reassigned here, unlike onAttachedToWindow, so a recreated activity replaces the
        // previous one as the instance the static helpers use.
        m_instance = this;
        mScreen = ScreenHelper.Instance().CreateScreenAdapter(mWindow);
        InitNotch();
    }
    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    /**
     * System bars may come back while paused, so they are hidden again. Gyro sampling restarts
     * here and stops in onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        hideBottomUIMenu();
        startMonitorGyroInfo();
        GCloudAppLifecycle.Instance.onResume();
    }

    /**
     * Focus returns after dialogs or the notification shade, which can show the bars again, so
     * they are hidden before super runs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
        {
            hideBottomUIMenu();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Needs mPowerManager from onCreate and logs and returns otherwise. The lock is created once,
     * and repeated calls acquire the same lock without stacking, because reference counting is
     * off.
     */
    public static void SetKeepScreenOn()
    {
        Log.i("ScreenOn","SetKeepScreenOn");
        if(mPowerManager == null)
        {
            Log.i("ScreenOn","powerManager is null!");
            return;
        }

        if(mWakeLock == null)
        {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"ylm Tag");
            mWakeLock.setReferenceCounted(false);
        }
        Log.i("ScreenOn", "acquire lock!");
        mWakeLock.acquire();
    }

    /**
     * Does nothing if SetKeepScreenOn never created the lock; one release is enough because the
     * lock is not reference counted.
     */
    public static void SetKeepScreenOff()
    {
        if(mWakeLock != null)
        {
            mWakeLock.release();
        }
    }

    /**
     * Created during class initialization, so it is bound to the looper of the thread that first
     * initialized the class; the brightness runnable runs on that thread.
     */
    private static Handler mHandler = new Handler();
    /**
     * Read by the runnable when it runs, not when it is posted. Two quick calls therefore both
     * apply the latest value.
     */
    private static float mBrightness = 0;
    /**
     * Returns at once. A short-lived thread only posts the runnable to mHandler, so the actual
     * settings write happens later on the handler's thread.
     */
    public static void SetScreenBrightness(float mBacklightVal)
    {
        mBrightness = mBacklightVal;
        new Thread(){
            @Override
            public void run() {
                mHandler.post(mSetScreenBrightness);
            }
        }.start();
    }
    private static final Runnable mSetScreenBrightness = new Runnable() {
        @Override
        public void run() {
            SetScreenBrightnessInner(mBrightness);
        }
    };
    //保存到相册
    public static void ScanFile(String strPath) {
        File imageFile = new File(strPath);
        try {
            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 高版本使用下面这个
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            String[] paths = new String[]{imageFile.getAbsolutePath()};
            MediaScannerConnection.scanFile(mContext, paths, null, null);
        } else {
            Intent intent = null;
            if (imageFile.isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");

                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(imageFile));
            }
            mContext.sendBroadcast(intent);
        }
    }
    /**
     * Folds the setting to 1 for automatic and 0 for anything else; a missing setting also reads
     * as 0.
     */
    public static int GetCurrentScreenMode() {
        int mode = 0;
        try {
            mode = Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                //自动模式下
                mode = 1;
            } else {
                //手动模式下
                mode = 0;
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            mode = 0;
        }
        return mode;
    }

    /**
     * Returns -1 when either the device API or the app's target is below 23. Otherwise it returns
     * one of the three codes. Example: API 30, target 30, canWrite false and no rationale gives
     * PERMISSION_NOT_GRANTED_AND_DONOT_SHOW.
     */
    int CheckShowPermissionWriteSetting()
    {
        int retCode = PERMISSION_LOWER_THAN_ANDROID6;
        if (isAndriod23API()) {
            // WRITE_SETTINGS is a special permission: the user allows it in the system settings,
            // and only Settings.System.canWrite reports that.
            if (Settings.System.canWrite(this)) {
                retCode = PERMISSION_GRANTED;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_SETTINGS)) {
                    retCode = PERMISSION_NOT_GRANTED_AND_SHOW;
                } else {
                    retCode = PERMISSION_NOT_GRANTED_AND_DONOT_SHOW;
                }
            }
        }
        return retCode;
    }

    /**
     * Asks for the three voice-related permissions through RequestPermission with code 100, so
     * only ungranted ones are requested and the outcome reaches script through
     * onRequestPermissionsResult. Requires m_instance.
     */
    public static void CheckVoicePermission(){
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        m_instance.RequestPermission(m_instance, permissions, m_instance.PermissionRequestCode);
    }

    /**
     * With no rationale to show, it returns without asking. With a rationale, it asks again using
     * code 1000002. It writes the mode only when the permission is granted or runtime permissions
     * do not apply: 1 automatic and any other value manual, as GetCurrentScreenMode reports them.
     */
    public static void SetCurrentScreenMode(int mode) {
        int checkRet = m_instance.CheckShowPermissionWriteSetting();
        if(checkRet == PERMISSION_NOT_GRANTED_AND_DONOT_SHOW) {
            return;
        }else if (checkRet == PERMISSION_NOT_GRANTED_AND_SHOW) {
            // Nothing is written on this path, even if the user grants the permission, so script
            // has to call again to apply the mode.
            ActivityCompat.requestPermissions(m_instance, reqWriteSetting, 1000002);
        } else {
            // Without the permission putInt throws SecurityException, which the catch below only
            // logs.
            try {
                if (mode == 1) {
                    Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }
            catch (Exception ex)
            {
                Log.e("MainActivity", "ScreenOn e " + ex.getMessage());
                ex.printStackTrace();
            }
        }

    }

    /**
     * Guarded by the same permission check as SetCurrentScreenMode. When allowed, automatic mode
     * is first switched to manual, because the stored level does not drive the screen while
     * automatic adjustment is on. The level is then written and observers are notified.
     */
    public static void SetScreenBrightnessInner(float screenBrightness)
    {
        Log.i("ScreenOn","check permission : WRITE_SETTINGS");
        int checkRet = m_instance.CheckShowPermissionWriteSetting();
        if(checkRet == PERMISSION_NOT_GRANTED_AND_DONOT_SHOW) {
            return;
        }else if (checkRet == PERMISSION_NOT_GRANTED_AND_SHOW) {
            // Result arrives with code 1000001, which onRequestPermissionsResult does not report
            // to script; the brightness is not applied in this call.
            ActivityCompat.requestPermissions(m_instance, reqWriteSetting, 1000001);
        } else {
            Log.i("ScreenOn","SetScreenBrightnessInner, " + screenBrightness);
            try {
                int mode = Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                Log.i("ScreenOn","currentMode, " + mode);
                if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    //自动模式下
                    Log.i("ScreenOn","Change Setting Screen Mode");
                    Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
                Log.i("ScreenOn","SetScreenBrightness, " + screenBrightness);
                // The cast truncates toward zero with no clamping here, so 127.9 becomes 127 and
                // out-of-range values are passed to the setting as is.
                Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, (int)screenBrightness);
                Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
                // Wakes content observers of the brightness key so they reread the new value.
                mContentResolver.notifyChange(uri, null);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.i("ScreenOn",e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Falls back to 255 when the setting is missing; the stored value is an int returned as a
     * float.
     */
    public static float GetCurrentScreenBrightness()
    {
        Log.i("ScreenOn","GetCurrentScreenBrighness");
        float screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.i("ScreenOn","SettingNotFoundException!");
            e.printStackTrace();
        }
        Log.i("ScreenOn","CurrentScreenBrightness, " + screenBrightness);
        return screenBrightness;
    }
    /**
     * Resolves synchronously and blocks the caller. On the main thread the platform raises
     * NetworkOnMainThreadException, which lands in the catch. Any failure returns the input string
     * unchanged, so callers can still use it as a host.
     */
    public static String GetHostByName(String strHostName)
    {
        try
        {
            return InetAddress.getByName(strHostName).getHostAddress();
        }
        catch (Exception ex)
        {
            String exceptionMessage = ex.getMessage() + "\n" + ex.getStackTrace();
            Log.e("MainActivity GetHostByName", exceptionMessage);
            return strHostName;
        }
    }

    /**
     * Any exception, including a SecurityException when the phone-state permission is missing,
     * gives an empty string.
     */
    public static String GetDeviceID()
    {
        try
        {
            return mTelephonyManager.getDeviceId();
        } catch (Exception ex)
        {
            String exceptionMessage = ex.getMessage() + "\n" + ex.getStackTrace();
            Log.e("GetDeviceID", exceptionMessage);
            return "";
        }
    }

    /**
     * Maps three groups of subscriber-id prefixes to 1, 2 and 3, and anything else or a null id to
     * 0. Example: an id starting with 46001 returns 2. Exceptions from getSubscriberId are not
     * caught here.
     */
    public static int GetIMSIType()
    {
        String imsi = mTelephonyManager.getSubscriberId();
        if (imsi != null)
        {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
            {
                return 1;
            }
            else if (imsi.startsWith("46001") || imsi.startsWith("46006"))
            {
                return 2;
            }
            else if (imsi.startsWith("46003") || imsi.startsWith("46005"))
            {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Finds the running process whose name equals the package name, which is the app's default
     * process, and returns its importance value; -1 when it is absent from the list.
     */
    public static int GetProcessImportance() {

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfos) {
            if (processInfo.processName.equals(mContext.getPackageName())) {
                return processInfo.importance;
            }
        }
        return -1;
    }



    /**
     * Stores the string as a plain-text clip labelled "text"; any failure is silently ignored.
     */
    public static void CopyDataToClipboard(String data)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 11)
            {
                if(mClipboardManagerNew != null)
                {
                    ClipData clipData = ClipData.newPlainText("text",data);
                    mClipboardManagerNew.setPrimaryClip(clipData);
                }
            }
            else
            {
                if(mClipboardManagerOld != null)
                {
                    mClipboardManagerOld.setText(data);
                }
            }
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Reads only the first clip item. Returns an empty string when there is no text, when reading
     * fails (a clip with no items throws in getItemAt and is caught), or when the text is longer
     * than limitLen. Example: limit 20 and 25 characters give "" rather than a truncated string.
     */
    public static String GetTextFromClipboard(int limitLen)
    {
        String text = null;
        try
        {
            if(Build.VERSION.SDK_INT >= 11)
            {
                if(mClipboardManagerNew != null)
                {
                    if(mClipboardManagerNew.getPrimaryClip() != null)
                    {
                        ClipData clipData = mClipboardManagerNew.getPrimaryClip();
                        if(clipData != null)
                        {
                            ClipData.Item item = clipData.getItemAt(0);
                            if(item != null)
                            {
                                if(item.getText() != null)
                                    text = item.getText().toString();
                            }
                        }
                    }
                }
            }
            else
            {
                if(mClipboardManagerOld != null)
                {
                    if(mClipboardManagerOld.getText() != null)
                        text = mClipboardManagerOld.getText().toString();
                }
            }
        }
        catch(Exception ex)
        {
            text = "";
        }

        if(text == null)
            text = "";
        if(text.length() > limitLen)
            text = "";
        return text;
    }

    /**
     * Same first-item read as GetTextFromClipboard but with no length limit; it returns "" rather
     * than null in every failure case.
     */
    public static String GetDataFromClipboard()
    {
        String data = "";
        try
        {
            if(Build.VERSION.SDK_INT >= 11)
            {
                if(mClipboardManagerNew != null)
                {
                    if(mClipboardManagerNew.getPrimaryClip() != null)
                    {
                        ClipData clipData = mClipboardManagerNew.getPrimaryClip();
                        if(clipData != null)
                        {
                            ClipData.Item item = clipData.getItemAt(0);
                            if(item != null)
                            {
                                if(item.getText() != null)
                                {
                                    data = item.getText().toString();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(mClipboardManagerOld != null)
                {
                    if(mClipboardManagerOld.getText() != null)
                    {
                        data = mClipboardManagerOld.getText().toString();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            return  "";
        }

        if(data == null)
        {
            data = "";
        }

        return data;
    }

    /**
     * Zeros until the first gyroscope event; it is written from the sensor callback, which by
     * default arrives on the main looper.
     */
    private float[] gyroInfo = {0,0,0};
    /**
     * Called from onResume and undone in onPause, so the gyroscope is sampled only while the
     * activity is in the foreground.
     */
    private void startMonitorGyroInfo(){
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(MainActivity.this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Unregisters this listener from every sensor it was registered for.
     */
    private void stopMonitorGyroInfo(){
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(MainActivity.this);
    }

    /**
     * Compares the first three characters of os.arch, uppercased, with "X86". Example: "x86_64"
     * gives true, "aarch64" gives "AAR" and false. Missing or shorter values give false.
     */
    public static boolean isX86StructureCPU(){
        Log.i("MainActivity","isX86StructureCPU");
        String arch = System.getProperty("os.arch");
        boolean isx86Structure = false;
        if (arch != null && !arch.equals("") && arch.length() >= 3) {
            String archPrefix = arch.substring(0, 3).toUpperCase();
            if (archPrefix.equals("X86")) {
                isx86Structure = true;
            }

            Log.i("Apollo", "isX86StructureCPU, " + archPrefix);
        }
        return isx86Structure;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * On API 12 to 18 the flags replace whatever was set. From API 19 they are added to the
     * current flags, and immersive sticky lets a swipe show the bars for a moment before they hide
     * again. API 11 and below are left unchanged.
     */
    protected void hideBottomUIMenu(){
        if(Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19){ // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= 19) {

            View decorView = getWindow().getDecorView();
            int uiOptions =
                    decorView.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN//隐藏状态栏
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /*
     *需要针对6.0程序做。隐私请求权限
     * */
    public static void checkPermissions() {
        Log.i("MainActivity","checkPermissions");
        if(!m_instance.isAndriod23API()) return;
        List<String> permissions = m_instance.getNeedRequestPermissions(needPermissions);
        if (permissions == null || permissions.size() <= 0) {
            return;
        }

        m_instance.RequestPermission(m_instance, permissions, m_instance.PermissionRequestCode);
    }

    /**
     * Asks directly with no granted check, using code 100 so the outcome is reported to script
     * like the other requests.
     */
    public static void RequestSinglePermission(String permission){
        ActivityCompat.requestPermissions(m_instance, new String[]{permission}, m_instance.PermissionRequestCode);
    }

    /**
     * Runtime permissions apply only when both the device and the app's target are at 23 or above.
     * Example: device 29 with target 22 returns false.
     */
    protected boolean isAndriod23API()
    {
        return ((android.os.Build.VERSION.SDK_INT >= 23) && (getApplicationInfo().targetSdkVersion >= 23));
    }

    public static int GetAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns only the file name, not a full path, of the first entry whose name contains both
     * songName and singer; the listFiles order is not defined. An empty singer matches every name
     * because indexOf("") is 0. Example: singer "A" and song "B" match "A-B.mp3".
     */
    public static String GetLocalMusicFullPath(String SongFolder, String singer, String songName)
    {
        if (SongFolder.isEmpty() && songName.isEmpty())
        {
            return "";
        }
        File songFolder = new File(SongFolder);
        File[] music = songFolder.listFiles();
        // listFiles returns null when the folder is missing or unreadable
        if (music == null)
        {
            return "";
        }
        for (File file : music)
        {

            String name = file.getName();
            if ( name.indexOf(songName) >=0 && name.indexOf(singer)>=0)
            {
                return name;
            }
        }
        return "";
    }

    /**
     * True when any listed permission is not granted; false below the API 23 rules or for a null
     * or empty array.
     */
    private boolean hasDeniedPermission(String[] permissions){
        if(!isAndriod23API()) return false;
        if(permissions == null || permissions.length < 1) return false;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, below the API 23 rules or for empty input, so callers must
     * check for null as checkPermissions does.
     */
    private List<String> getNeedRequestPermissions(String[] permissions){
        if(!isAndriod23API()) return null;
        if(permissions == null || permissions.length < 1) return null;
        Log.i("MainActivity","getNeedRequestPermissions");
        List<String> needRequestPermission = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED){
                needRequestPermission.add(permissions[i]);
            }
        }
        return needRequestPermission;
    }

    /**
     * Only code 100 (PermissionRequestCode) is reported to the script side. The reflective
     * write-settings requests use 1000001 and 1000002, so they skip this block. dontNotifyIndex
     * ends as the last denied entry without a rationale; only whether it is -1 is used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PermissionRequestCode){
            // The platform can deliver empty arrays when the request is interrupted, and then
            // nothing is sent to script.
            if (grantResults.length > 0 && permissions.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < permissions.length; i++) {
                    sb.append(permissions[i]).append("\t").append(grantResults[i]).append("\n");
                }
                Log.i("MainActivity", sb.toString());
                // 检测是否有授权失败的权限
                if (hasDeniedPermission(permissions)){
                    // 检测失败权限中有没有权限被用户认定为拒绝且不再提醒
                    int dontNotifyIndex = -1;
                    for (int i = 0; i < permissions.length; i++) {
                        if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
                            dontNotifyIndex = i;
                        }
                    }
                    if (dontNotifyIndex != -1){
                        // 有失败且不再提示的权限
                        Log.i("MainActivity", "onRequestPermissionsResult hasDeniedPermission true");
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION, PERMISSION_CODE_DONT_NOTIFY);
                    } else {
                        // 失败的权限均可再提示
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION, PERMISSION_CODE);
                    }
                }
            }
        }

        // Every result, whatever its code, including the write-settings requests, is also passed
        // on to the GCloud lifecycle.
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 判定是否已经允许全部运行权限
    public static boolean isAllPermissionsAllowed(){
        boolean b = m_instance.hasDeniedPermission(needPermissions);
        Log.i("MainActivity", "hasDeniedPermission " + b);
        return !b;
    }

    /**
     * Opens this app's details page in system settings from the UI thread. The outer catch covers
     * only the posting, or the run itself when already on the UI thread, because runOnUiThread
     * runs the task at once in that case.
     */
    public static void jumpToSetting() {
        try
        {
            Log.i("MainActivity","jumpToSetting");
            UnityPlayer.currentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i("MainActivity","android.settings.APPLICATION_DETAILS_SETTINGS");
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                            intent.setData(uri);
                            UnityPlayer.currentActivity.startActivity(intent);
                        }
                    }
            );
        }
        catch(Exception ex)
        {}
    }

    /**
     * Schedules the package's launch intent 200 ms ahead on the wall-clock alarm, then finishes
     * and kills the process; the alarm relaunches the app. The alarm must be set before
     * killProcess, since nothing runs after it.
     */
    public static void DoRestart()
    {
        int mStartActivityDelay = 200;
        Log.i("MainActivity", "========restart " + mStartActivityDelay);
        Intent mStartActivity = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity.getApplicationContext(), 0, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + mStartActivityDelay, mPendingIntent);
        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /******************** 刘海屏 ******************/
    public static boolean IsRotation270()
    {
        Log.i("ApolloTest","IsRotation270");
        return m_instance.mScreen.IsRotation270();
    }
    public static int GetNotchHeightLeft()
    {
        return m_instance.mScreen.GetNotchHeightLeft();
    }

    public static int GetNotchHeightRight()
    {
        Log.i("ApolloTest", "GetNotchHeightRight()");
        return m_instance.mScreen.GetNotchHeightRight();
    }

    /**
     * Below API 26 it always returns true. For the two vendors that ScreenHelper detects, it reads
     * a vendor-specific settings key: a stored value of 1 returns false, and a missing key counts
     * as 0 and returns true. Other devices return true.
     */
    public static boolean NotchSettingIsOpen()
    {
        if (Build.VERSION.SDK_INT < 26){
            return true;
        }

        if (ScreenHelper.Instance().IsHuaWei()) {
            return Settings.Secure.getInt(mContext.getContentResolver(), "display_notch_status", 0) != 1;
        } else if (ScreenHelper.Instance().IsXiaoMi()) {
            return Settings.Global.getInt(mContext.getContentResolver(), "force_black", 0) != 1;
        }

        return true;
    }

    public static boolean IsRotation90()
    {
        return m_instance.mScreen.IsRotation90();
    }

    /******************** 刘海屏 ******************/
    protected void InitNotch()
    {
        if(Build.VERSION.SDK_INT < 20)
        {
            return;
        }

        mWindow.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                m_instance.mScreen.InitNotchInfo();

                if (Build.VERSION.SDK_INT >= 28 && IsNotchScreen()) {
                    try {

                        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        WindowManager.LayoutParams attrs =  mWindow.getAttributes();
                        Class<?> cls = WindowManager.LayoutParams.class;
                        // Looked up by name on the public LayoutParams field; a reflection failure
                        // is caught and logged below.
                        Field layoutInDisplayCutoutModeField = cls.getField("layoutInDisplayCutoutMode");
                        layoutInDisplayCutoutModeField.set(attrs, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                        mWindow.setAttributes(attrs);

                        int displayFlags = mWindow.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        mWindow.getDecorView().setSystemUiVisibility(displayFlags);
                    } catch (Exception ex) {
                        String exceptionMessage = ex.getMessage() + "\n" + ex.getStackTrace();
                        Log.e("MainActivity", exceptionMessage);
                    }
                }
                // Hands the insets to the view's default handling, so normal inset processing
                // still happens after the notch setup.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    public static boolean IsNotchScreen(){
        return m_instance.mScreen.IsNotchScreen();
    }
    public static boolean IsRounderScreen()
    {
        return m_instance.mScreen.IsRounderScreen();
    }
    public static boolean IsNotchAPIAvaliable()
    {
        return m_instance.mScreen.IsNotchAPIAvaliable();
    }

    // qplay
    private AScreen mScreen;
    private XQPlay m_Qplay;

    private OrientationEventListener mOrientationListener;
    /**
     * Last landscape rotation that was reported to script; -1 until onAttachedToWindow caches the
     * current rotation.
     */
    private int m_cacheRotation = -1;

    /**
     * Creates the player wrapper once; later calls keep the existing instance.
     */
    public void CreateQPInstance()
    {
        if (m_Qplay == null)
            m_Qplay = new XQPlay();
    }

    /**
     * QP_ methods that do not create the wrapper return silently when it is still null.
     */
    public static void QP_Stop()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_Stop();
    }

    /**
     * Creates the wrapper if needed and then always calls Init with the application context, so
     * repeated calls re-initialize the same instance.
     */
    public static void QP_Init()
    {
        XQPlay QPlay = GetInstance().m_Qplay;

        if (QPlay == null)
        {
            GetInstance().CreateQPInstance();
        }

        GetInstance().m_Qplay.Init(mContext);
    }

    public static void QP_SelectIndex(int iIndexRow)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if(QPlay == null)
            return;

        QPlay.SelectIndex(iIndexRow);
    }

    public static void QP_Search(String strText)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_Search(strText);
    }

    public static void QP_Start()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;

        QPlay.QP_Start();
    }

    public static void QP_Pause()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_Pause();
    }

    public static void QP_Play()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_Play();
    }

    public static void QP_ChangeViewTab(String TabName, String FolderID, int folderType)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_ChangeViewTab(TabName, FolderID, folderType);
    }

    public static void QP_ExecuteCmd(String strCmd)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        // Forwards the command string unchanged to the wrapper's ExceuteCmd.
        QPlay.ExceuteCmd(strCmd);
    }

    public static void QP_Favourite(int isAdd)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_Favourite(isAdd);
    }

    public static void QP_FavInList(int index, int isAdd)
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.QP_FavInList(index, isAdd);
    }

    public static void QP_TestAuth()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
            return;
        QPlay.TestAuth();
    }

    /**
     * Creates the wrapper if needed and always runs Init before Reconnect, so a reconnect also
     * works when QP_Init was never called.
     */
    public static void QP_ReConnect()
    {
        XQPlay QPlay = GetInstance().m_Qplay;
        if (QPlay == null)
        {
            GetInstance().CreateQPInstance();
        }
        GetInstance().m_Qplay.Init(mContext);
        GetInstance().m_Qplay.Reconnect();
    }

    public static void QP_SyncPlayInfo()
    {
        XQPlay Qplay = GetInstance().m_Qplay;
        if (Qplay == null)
            return;
        Qplay.QP_SyncPlayInfo();
    }

    public static void InitializeGCloud() {
    }

    public static void TestCrash() {
    }

    /**
     * Builds "name:state;" for each permission the manifest requests, where state is
     * checkSelfPermission's result: 0 granted, -1 denied. Example:
     * "android.permission.CAMERA:0;android.permission.RECORD_AUDIO:-1;". Any failure, including a
     * null requestedPermissions, returns "" or a partial string.
     */
    public static String GetAppAllPermissions()
    {
        String retPer = "";
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            PackageInfo packageInfoWithPermissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfoWithPermissions.requestedPermissions;
            for (int i = 0; i < permissions.length; i++) {
                int state = m_instance.GetPerState(permissions[i]);
                retPer += permissions[i] + ":" + state + ";";
            }
        } catch (Exception e) {
            Log.e("ApolloTest", " Get Self Permission List failed!");
        }
        return retPer;
    }

    /**
     * Returns 0 when granted and -1 when denied, as checkSelfPermission reports.
     */
    public static int GetOnePermissionState(String permission)
    {
        int state = m_instance.GetPerState(permission);

        Log.i("Apollo ", "GetOnePermissionState " + permission + " = " + state);

        return state;
    }

    private int GetPerState(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission);
    }


    /**
     * Stops gyro sampling to match the registration done in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopMonitorGyroInfo();
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    /**
     * Ends the profiler thread started in onCreate. The orientation listener is null if the window
     * never attached, hence the check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MemoryProfiler.DestroyThread();
        if (mOrientationListener != null) mOrientationListener.disable();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);

    }
}
