/*
 * Connects a Unity game to the music app's third-party API service through Android service
 * binding. Init stores the Context; QP_Start launches the app and binds; onServiceConnected stores
 * the API proxy, sets m_Connected, tells Unity and says hi, and when hi returns a bundle it
 * registers event listeners, syncs play state and opens a default view tab. m_Connected gates the
 * command methods, which skip their work or return an error string while it is false, and
 * asynchronous replies first pass through commonOpen. View tabs are cached by name in
 * m_arrViewList, m_currViewData marks the active one, and Clear drops them on disconnect,
 * reconnect and destroy.
 */
package com.tencent.tmgp.ylm.qplay;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.qqmusic.third.api.contract.CommonCmd;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XQPlay implements ServiceConnection {
    /**
     * Static so GetQQMusicApi can return it without an instance; it is assigned only in
     * onServiceConnected and not cleared on disconnect, so m_Connected, not a null check, tells
     * whether it is usable.
     */
    private static IQQMusicApi m_QQMusicApi;
    private Context m_Context;
    /**
     * Callback scheme handed to the open, login and caller-verification commands.
     */
    private String m_strScheme = "comtencenttmgpylm://xxx";
    /**
     * Both stay null until a TestAuth reply passes the signature check.
     */
    private String openId = null;
    private String openToken = null;

    private String TAG = "XQPlay";
    /**
     * One entry per tab name, filled by QP_ChangeViewTab; m_currViewData is either null or one of
     * these entries.
     */
    private ArrayList<XQPlayViewListData> m_arrViewList = new ArrayList<>();
    private XQPlayViewListData m_currViewData = null;

    private Gson m_gson = new Gson();
    private XQPlayState m_PlayState = new XQPlayState();

    /**
     * Set on connect and cleared on disconnect, Reconnect, QP_Stop and onDestroy.
     */
    private boolean m_Connected = false;


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The proxy is stored before sayHi, which sends its first command through it.
        m_QQMusicApi = IQQMusicApi.Stub.asInterface(service);
        // 此处可获取到API的实例,可调用 IQQMusicApi 中定义的方法了。
        Log.i(TAG,"已连接QQ音乐");
        m_Connected = true;
        NotifyNetStateMsg();
        Log.i(TAG, "service has connected");

        // Initialised before sayHi, with the same platform string that sayHi sends.
        CommonCmd.init("phone");

        m_PlayState.SetOwner(this);

        sayHi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG,"和QQ音乐断开连接");
        // The binding itself is kept: Android calls onServiceConnected again if the service comes
        // back, so only the flag and cached views are reset here.
        m_Connected = false;
        NotifyNetStateMsg();
        Clear();
    }

    public void Reconnect()
    {
        // Does nothing before Init. Clearing the flag after unbinding makes QP_Start take its
        // binding path instead of only resyncing.
        if (null == m_Context) return;
        Clear();
        m_Context.unbindService(this);
        m_Connected = false;
        QP_Start();
    }

    private boolean bindQQMusicApiService() {
        if (null != m_Context) {
            // 先启动QQ音乐
            try {
                // Launches the app first, passing this package's name; if it is not installed the
                // ActivityNotFoundException is logged and binding is still attempted.
                CommonCmd.startQQMusicProcess(m_Context, m_Context.getPackageName());
            } catch (ActivityNotFoundException except) {
                except.printStackTrace();
            }
        }

        //com.tencent.qqmusic.third.api.QQMusicApiService 的action
        Intent intent = new Intent("com.tencent.qqmusic.third.api.QQMusicApiService");
        //com.tencent.qqmusic 是QQ音乐的包名
        intent.setPackage("com.tencent.qqmusic");
        // True only means the bind request was accepted; the connection arrives later through
        // onServiceConnected.
        return m_Context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void Init(Context context) {
        m_Context = context;
    }

    public void QP_Start() {
        Log.i(TAG, "QP_Start。。。。");
        // When already connected it only resyncs play state instead of binding again.
        if (!m_Connected) {
            // 绑定ApiService
            Log.i(TAG, " call bindQQMusicApiService()。。。。");
            if (bindQQMusicApiService()) {
                Log.i(TAG, " return bindQQMusicApiService() True。");
            } else {
                Log.i(TAG, " return bindQQMusicApiService（） False");
            }
        } else {
            Log.i(TAG, "QP_Start has connected。。。");
            NotifyPlayStateMsg();
        }
    }

    public void QP_SyncPlayInfo()
    {
        NotifyPlayStateMsg();
    }

    public void QP_Stop()
    {
        ExceuteCmd("stopMusic");
        // The command goes out before the flag is cleared, because ExceuteCmd refuses to run when
        // disconnected. The binding is released too: binding a connection that is still bound
        // brings no new onServiceConnected, so the next QP_Start could never connect again.
        if (m_Connected) m_Context.unbindService(this);
        m_Connected = false;
    }

    public String ExceuteCmd(String cmd)
    {
        if (!m_Connected) return "not connect with qqmuisc";

        int errCode = -30000;
        String strRet = "Unknow Error";
        try {
            // 同步执行
            Bundle ret = m_QQMusicApi.execute(cmd, null);
            // Bundle.getInt returns 0 for a missing key, so a reply without "code" counts as
            // success.
            errCode = ret.getInt("code");//获取错误码，0代表执行成功
            if (errCode != 0) {
                strRet = "Excutecmd fail ErrorCode=" + String.valueOf(errCode);
            } else {
                strRet = "Exceutecmd Success cmd:" + cmd;
            }
        } catch (RemoteException e) {
            strRet = "Excutecmd Exception  :" + e.toString();
        }
        return strRet;
    }


    //得到QQ音乐接口
    public static IQQMusicApi GetQQMusicApi() {
        return m_QQMusicApi;
    }

    public String GetOpenID() {
        return openId;
    }

    public String GetOpenToken() {
        return openToken;
    }

    /**
     * 与qq音乐打招呼
     */
    private void sayHi() {
        Bundle bundle = new Bundle();
        bundle.putInt("sdkVersionCode", 10000);
        bundle.putString("platformType", "phone");
        try {
            int ret = -30000;
            Bundle extras = m_QQMusicApi.execute("hi", bundle);
            ret = extras.getInt("code");
            Log.d(TAG, "sayHi ret:" + ret);
            // commonOpen returns true for any non-null reply, so listeners and the default tab are
            // set up even when the code is non-zero; codes 5 and 7 also open or log into the app
            // first.
            if (commonOpen(extras)) {
                initData();
                // Creates, or reuses, the tab with this name, rooted at folder "0" with type 0.
                QP_ChangeViewTab("QQ音乐", "0", 0);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "RException:" + e.toString());
        }
    }

    /**
     * 测试QQ音乐授权
     */
    public void TestAuth() {
        if (!m_Connected) return;
        Log.i(TAG,"TestAuth Begin");
        // The current time in milliseconds is the plaintext sent for encryption.
        String origin = String.valueOf(System.currentTimeMillis());
        String encryptString = OpenIDHelper.getEncryptString(origin);
        Log.i(TAG,"EncryStr = " + encryptString);

        Bundle bundle = new Bundle();
        bundle.putString("encryptString", encryptString);
        try {
            Log.i(TAG,"ready call requestAhtu");
            GetQQMusicApi().executeAsync("requestAuth", bundle, new IQQMusicApiCallback.Stub() {
                @Override
                public void onReturn(Bundle bundle) throws RemoteException {
                    // The reply goes through commonOpen before its code is checked, so an open or
                    // login can start even on failure.
                    commonOpen(bundle);
                    int code = bundle.getInt("code");
                    Log.i(TAG, "return auth code=" + String.valueOf(code));
                    if (code == 0){
                        boolean authSucc = false;
                        String encryString = bundle.getString("encryptString");
                        String qmDecryptString = OpenIDHelper.decryptQQMEncryptString(encryString);
                        Log.i(TAG,"return auth qmDecryptString=" + qmDecryptString);
                        // Null means the reply could not be decrypted, which leaves authSucc
                        // false.
                        if (qmDecryptString != null)
                        {
                            JSONTokener jsonTokener = new JSONTokener(qmDecryptString);
                            try {
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                String sign = jsonObject.getString("sign");
                                String nonce = jsonObject.getString("nonce");

                                //校验一下QQ音乐返回的数据
                                boolean checkSign = OpenIDHelper.checkQMSign(sign, nonce);
                                if (checkSign) {
                                    authSucc = true;
                                    openId = jsonObject.getString("openId");
                                    openToken = jsonObject.getString("openToken");
                                    Log.i(TAG, "授权成功 票据:openid=" + openId);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (authSucc == false) Log.i(TAG,"授权失败");
                        else Log.i(TAG,"授权成功");
                    }else {
                        Log.i(TAG,"授权失败 errorcode=" + String.valueOf(code));
                    }
                }
            });
        } catch (RemoteException e) {
            Log.i(TAG,"授权失败RemoteException : " + e.toString());
        }

    }

    public void onDestroy() {
        // Nothing was registered or bound unless the service connected.
        if (m_Connected) {
            try {
                // Each event was registered in its own call in initData, so each is unregistered
                // separately.
                m_QQMusicApi.unregisterEventListener(Arrays.asList("API_EVENT_PLAY_LIST_CHANGED"), eventListener);
                m_QQMusicApi.unregisterEventListener(Arrays.asList("API_EVENT_PLAY_STATE_CHANGED"), eventListener);
                m_QQMusicApi.unregisterEventListener(Arrays.asList("API_EVENT_PLAY_SONG_CHANGED"), eventListener);
            } catch (RemoteException e) {
                Log.d(TAG, "RException:" + e.toString());
            }
            m_Context.unbindService(this);
            m_Connected = false;
        }
        // Runs even when not connected, so cached views and the current song are reset either way.
        Clear();
    }

    private void Clear() {
        Iterator<XQPlayViewListData> itr = m_arrViewList.iterator();
        while (itr.hasNext()) {
            XQPlayViewListData p = itr.next();
            p.clearAll();
        }

        // The current song is held in a static field, so resetting it here affects all tabs at
        // once.
        XQPlayViewListData.static_CurrSong = null;
        m_arrViewList.clear();
    }


    /**
     * Callbacks from the service arrive on a binder thread, not the main thread.
     */
    private IQQMusicApiEventListener eventListener = new IQQMusicApiEventListener.Stub() {
        @Override
        public void onEvent(String event, Bundle data) throws RemoteException {
            Log.i(TAG, "EventListener CallBack Event = " + event);
            switch (event) {
                // The cases fall through: a song change notifies the song, syncs state, notifies
                // the list and syncs again; a list change notifies the list and syncs; a state
                // change only syncs.
                case "API_EVENT_PLAY_SONG_CHANGED": {
                    if (m_currViewData != null) m_currViewData.NotifySongMsg();
                    m_PlayState.SyncPlayState(m_QQMusicApi, m_gson);
                }
                case "API_EVENT_PLAY_LIST_CHANGED": {
                    if (m_currViewData != null) m_currViewData.NotifyCurrData();
                }
                case "API_EVENT_PLAY_STATE_CHANGED": {
                    m_PlayState.SyncPlayState(m_QQMusicApi, m_gson);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void initData() throws RemoteException {
        //创建事件监听
        try {
            m_QQMusicApi.registerEventListener(Arrays.asList("API_EVENT_PLAY_SONG_CHANGED"), eventListener);
            m_QQMusicApi.registerEventListener(Arrays.asList("API_EVENT_PLAY_LIST_CHANGED"), eventListener);
            m_QQMusicApi.registerEventListener(Arrays.asList("API_EVENT_PLAY_STATE_CHANGED"), eventListener);
        } catch (RemoteException e) {
            Log.d(TAG, "RException:" + e.toString());
        }

        // Syncing runs even if registration failed, since that exception is caught above.
        NotifyPlayStateMsg();
    }

    public void QP_ChangeViewTab(String TabName, String FolderID, int folderType) {
        if (!m_Connected) return;

        // An existing tab with the same name becomes current without reloading, so FolderID and
        // folderType are ignored for it; a null name never matches and always creates a new tab.
        Iterator<XQPlayViewListData> itr = m_arrViewList.iterator();
        while (itr.hasNext()) {
            XQPlayViewListData p = itr.next();
            if (TabName != null && TabName.equals(p.GetTypeName())) {
                m_currViewData = p;
                return;
            }
        }

        XQPlayViewListData viewData = new XQPlayViewListData();
        viewData.InitInfo(TabName, this);
        // The new tab loads its root list from the given folder before it is cached and made
        // current.
        viewData.GetRootList(FolderID, folderType);
        m_arrViewList.add(viewData);
        m_currViewData = viewData;
    }

    void rpc_verifyRequest() {
        String origin = String.valueOf(System.currentTimeMillis());
        String encryptString = OpenIDHelper.getEncryptString(origin);
        String appkey = m_Context.getPackageName();
        CommonCmd.verifyCallerIdentity(m_Context, "52", appkey, encryptString, m_strScheme);
    }

    // 需要时打开或登录QQ音乐；只要有返回结果即视为已处理
    public boolean commonOpen(Bundle kParams) {
        boolean bHandle = false;
        if (null != kParams) {
            int code = kParams.getInt("code");

            // Code 5 opens the app and code 7 opens its login, both passing m_strScheme; other
            // codes need no action. The result is true for every non-null bundle and false only
            // for null.
            if (code == 5) {
                CommonCmd.openQQMusic(m_Context, m_strScheme);
            } else if (code == 7) {
                CommonCmd.loginQQMusic(m_Context, m_strScheme);
            }
            bHandle = true;
        }
        return bHandle;
    }

    public void playSong(ArrayList<String> idList, int iPlayIndex) {
        if (!m_Connected) return;
        final Bundle bundle = new Bundle();

        bundle.putStringArrayList("songIdList", idList);
        bundle.putInt("index", iPlayIndex);
        try {
            m_QQMusicApi.executeAsync("playSongIdAtIndex", bundle, new IQQMusicApiCallback.Stub() {
                @Override
                public void onReturn(Bundle bundle) throws RemoteException {
                    // 返回此状态表示，当前frontPackage需要登录或打开qq音乐
                    commonOpen(bundle);
                    int code = bundle.getInt("code");//获取错误码，0代表执行成功
                    if (code == 0) {
                        NotifyPlayStateMsg();
                    } else {
                        Log.i(TAG, "播放歌曲列表失败 code =" + String.valueOf(code));
                    }
                }
            });
        } catch (RemoteException e) {
            Log.d(TAG, "RException:" + e.toString());
        }
    }

    private void NotifyPlayStateMsg()
    {
        // Skips the sync while disconnected, since the stored proxy may be stale.
        if (!m_Connected) return;
        m_PlayState.SyncPlayState(m_QQMusicApi, m_gson);
    }

    /**
     * Same behaviour and result strings as ExceuteCmd, exposed under the QP_ prefix.
     */
    public String QP_ExceuteCmd(String cmd)
    {
        if (!m_Connected) return "not connect with qqmuisc";

        int errCode = -30000;
        String strRet = "Unknow Error";
        try {
            // 同步执行
            Bundle ret = m_QQMusicApi.execute(cmd, null);
            errCode = ret.getInt("code");//获取错误码，0代表执行成功
            if (errCode != 0) {
                strRet = "Excutecmd fail ErrorCode=" + String.valueOf(errCode);
            } else {
                strRet = "Exceutecmd Success cmd:" + cmd;
            }
        } catch (RemoteException e) {
            strRet = "Excutecmd Exception  :" + e.toString();
        }
        return strRet;
    }

    public void QP_Play()
    {
        // Without a current song there is nothing to toggle. isPlaying reads the last synced
        // state, so the choice between pause and resume follows the state as of the last sync.
        if (null == XQPlayViewListData.GetCurrSong()) return ;

        if (isPlaying())
        {
            ExceuteCmd("pauseMusic");
        }else
        {
            ExceuteCmd("resumeMusic");
        }
    }

    public void QP_Pause()
    {
        // Pauses only when the cached state counts as playing; otherwise nothing is sent.
        if (null == XQPlayViewListData.GetCurrSong()) return ;

        if (isPlaying())
        {
            ExceuteCmd("pauseMusic");
        }
    }

    public void QP_FavInList(int index, int isFav)
    {
        if (m_currViewData != null) {
            // Picks a song from the current tab's shown list by index; DoFavourite ignores a null
            // song.
            Data.Song song = m_currViewData.GetSongInShowList(index);
            DoFavourite(song, isFav);
        }
    }

    public void QP_Favourite(int isFav)
    {
        if (null == XQPlayViewListData.GetCurrSong())
        {
            Log.i(TAG,"没有喜欢的歌曲被选中.");
            return ;
        }

        Data.Song song = XQPlayViewListData.GetCurrSong();
        DoFavourite(song, isFav);
    }

    public void DoFavourite(Data.Song song, int isAdd)
    {
        if (!m_Connected)return;
        if (null == song) return;

        ArrayList<String> mids = new ArrayList<>();
        mids.add(song.getMid());
        Bundle mExtras = new Bundle();
        mExtras.putStringArrayList("midList", mids);

        // 调用addToFavourite 收藏 removeFromFavourite 取消收藏
        String cmd = (isAdd == 0) ? "removeFromFavourite" : "addToFavourite";
        try {
            m_QQMusicApi.executeAsync(cmd, mExtras, new IQQMusicApiCallback.Stub() {
                @Override
                public void onReturn(Bundle bundle) throws RemoteException {
                    commonOpen(bundle);
                    int code = bundle.getInt("code");//获取错误码，0代表执行成功
                    if (code == 0) {
                        NotifyPlayStateMsg();
                    } else {
                        Log.i(TAG, "收藏(or取消)失败 ");
                    }
                }
            });
        } catch (RemoteException e) {
            Log.d(TAG, "RException:" + e.toString());
        }
    }

    private boolean isPlaying()
    {
        Data.Song currSong = XQPlayViewListData.GetCurrSong();
        if(null == currSong) return false;

        int iPlayState = m_PlayState.GetCurrPlayState();
        // Play-state values 1, 2, 3, 4 and 10 are treated as playing; the value comes from the
        // last SyncPlayState, not a fresh query.
        return (iPlayState == 4) || (iPlayState == 1) || (iPlayState == 2) || (iPlayState == 3) || (iPlayState == 10);
    }

    public void QP_Search(String seaStr)
    {
        if (!m_Connected) return;
        if (m_currViewData != null) m_currViewData.Search(seaStr);
    }


    private void NotifyNetStateMsg() {
        int iState = 0;
        if (m_Connected) {
            iState = 1;
        }

        // msgid 3: 连接状态通知
        String strMsg = String.format(Locale.CHINA,
                "{\"msgid\":%d,\"IsConnected\":%d}",
                3,
                iState);
        // Unity delivers this only if a GameObject named QplayPanel with a method XQplayReciveMsg
        // exists in the scene.
        UnityPlayer.UnitySendMessage("QplayPanel", "XQplayReciveMsg", strMsg);
    }

    public void SelectIndex(int iIndexRow) {
        if (!m_Connected) return;

        if (null == m_currViewData) return;
        // Forwards the row to the current tab; ignored while disconnected or with no tab.
        m_currViewData.SelectIndex(iIndexRow);
    }
}
