/*
 * Browses the music app's folders and songs for one Unity tab, keeping the rows on screen and a
 * stack of parent folders, and sends lists and the selected song to the Unity object QplayPanel as
 * JSON. InitInfo sets the tab name and owner and builds the shared back rows; GetRootList loads
 * the root, and SelectIndex routes a tapped row to folder navigation, playback or GoBack. Each
 * load clears the lists and sends them at once, then sends again when the async reply fills them.
 * User folders need an openId and token, fetched once by startAIDLAuth into static fields shared
 * by all instances, after which the interrupted load resumes.
 */
package com.tencent.tmgp.ylm.qplay;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XQPlayViewListData {


    private  String TAG = "XQPlay";

    /**
     * Static, so one authorization serves every tab; while both are null the user-folder requests
     * go through startAIDLAuth first.
     */
    static  String m_openId;
    static  String m_openToken;

    private XQPlay m_XQPlay= null;
    /**
     * Besides GoBack, its emptiness decides whether a back row is shown in reloaded lists.
     */
    private Stack<Data.FolderInfo> m_pathStack = new Stack<>();	// 文件夹路径堆栈,返回上一级时使用
    private Data.FolderInfo m_curFolder;
    private Data.FolderInfo m_rootFolder= new Data.FolderInfo();
    /**
     * Sent as TabName with every list so Unity can tell which tab the data belongs to.
     */
    private  String m_TabTypeName="";

    public String GetTypeName(){
        return m_TabTypeName;
    }
    public void InitInfo(String TypeName,XQPlay owner)
    {
        m_TabTypeName= TypeName;
        m_XQPlay = owner;

        OnInitBackInfo();
    }
    public  void clearAll()
    {
        m_pathStack.clear();
        m_curShowFolderlist.clear();
        m_curShowSonglist.clear();
        m_curFolder=null;
    }
    /**
     * The same root object is reused on every call, and its type is what getFolderList later
     * compares against to recognize root loads.
     */
    public  void GetRootList( String  folderID ,int Foldertype)
   {
       m_rootFolder.setId(folderID);
       m_rootFolder.setType(Foldertype);
       m_curFolder = m_rootFolder;
       getFolderList( m_curFolder,0);

   }
    ///////当前选中的歌曲信息////
    static  Gson  m_gson= new Gson();
    /**
     * Shared by all instances and created once by OnInitBackInfo; a folder whose type is backId or
     * a song whose id is backId as text is handled as a back action.
     */
    static   Data.FolderInfo   static_backFolder= null;
    static   Data.Song   static_BackSong= null;
    /**
     * Also written by XQPlayState.SyncPlayState, so it holds whichever song was last selected here
     * or last reported by the player.
     */
    static   Data.Song   static_CurrSong= null;
    public  static Data.Song GetCurrSong(){return  static_CurrSong;}
    public  static void SetCurrSong( Data.Song v){ static_CurrSong=v; }

    /////在显示列表中的歌曲数据
    ArrayList<Data.FolderInfo> m_curShowFolderlist =new ArrayList<Data.FolderInfo> ();
    ArrayList<Data.Song> m_curShowSonglist =new ArrayList<Data.Song> ();
     /**
      * Unlike clearAll, this keeps the path stack and the current folder, so navigation can
      * continue.
      */
     public void clearList()
    {
        m_curShowFolderlist.clear();
        m_curShowSonglist.clear();
    }
    /**
     * The index counts the back row, so index 0 can return the back song rather than a real one.
     */
    public Data.Song GetSongInShowList(int iIndex)
    {
        if(m_curShowSonglist.size()==0) return  null;
        if(iIndex>=0 && iIndex<m_curShowSonglist.size())
        {
            return  m_curShowSonglist.get(iIndex);

        }
        return null;
    }

    /**
     * Marker for back rows: stored as the folder type and, as the text "-10000", as the song id.
     */
    private  int backId= -10000;

    //初始化 返回值
    void   OnInitBackInfo( )
    {
        // The null checks make creation happen once per process; later instances reuse the same
        // two rows.
        if(static_backFolder==null)
        {
            static_backFolder = new Data.FolderInfo();
            static_backFolder.setType(backId);
            static_backFolder.setId("0");
            static_backFolder.setMainTitle(".. 返回上一级");
        }
        if(static_BackSong==null)
        {
            static_BackSong =new Data.Song();
            static_BackSong.setId(String.valueOf(backId));
            static_BackSong.setTitle(".. 返回上一级" );
        }

    }

        /**
         * Returns at once if either credential is set. Otherwise it sends a timestamp-based
         * encrypted string to requestAuth; the reply is decrypted, its sign and nonce are checked,
         * and only when they pass are openId and openToken stored and the folder loaded again.
         */
        public void startAIDLAuth( final Data.FolderInfo folder) {
            if(m_openId != null || m_openToken != null) {
                return;
            }
            // 获取encryptString供Sign使用
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String encryptString = OpenIDHelper.getEncryptString(timeStamp);
            Bundle authBundle = new Bundle();
            authBundle.putString("encryptString", encryptString);
            try {
                Log.i(TAG,"ready call requestAhtu");
                XQPlay.GetQQMusicApi().executeAsync("requestAuth", authBundle, new IQQMusicApiCallback.Stub(){
                    @Override
                    public void onReturn(Bundle result) throws RemoteException {
                        m_XQPlay.commonOpen(result);

                        int  iRet = result.getInt("code");
                        //解析加密字符串
                        if(iRet==0)
                        {
                            String authReturnData = result.getString("encryptString");
                            authReturnData = OpenIDHelper.decryptQQMEncryptString(authReturnData);
                            boolean isSuccess = false;
                            if (authReturnData != null) {
                                JSONTokener jsonTokener = new JSONTokener(authReturnData);
                                try {
                                    JSONObject jObject = (JSONObject) jsonTokener.nextValue();
                                    String sign = jObject.getString("sign");
                                    String nonce = jObject.getString("nonce");
                                    boolean isPassed = OpenIDHelper.checkQMSign(sign, nonce);
                                    if (isPassed) {
                                        isSuccess = true;
                                        m_openId = jObject.getString("openId");
                                        m_openToken = jObject.getString("openToken");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!isSuccess) {
                                Log.i(TAG,"授权失败");
                            } else {
                                // Resumes the load that started authorization; the credentials are
                                // now set, so the load takes the authorized branch instead of
                                // coming back here.
                                if(folder.isSongFolder())
                                    getSongList(folder,0);
                                else getFolderList(folder,0);
                            }
                        }else
                        {
                            Log.i(TAG,"授权失败 code:"+ iRet );
                        }
                    }

                });

            } catch (RemoteException retException) {
                Log.i(TAG,"授权失败"+"RemoteException : "+retException.toString());
            }

        }

    /**
     * Any folder whose type equals the root's type takes the root branch. A type below 100 lists
     * folders without a back row; 100 or above is shown as songs, so a root of type 101 goes to
     * getSongList, which then needs authorization.
     */
    private void getFolderList(final Data.FolderInfo folder,  int  page ) {
        if ( folder.getType() == m_rootFolder.getType())
        {
            if(folder.getType()<100)
            {
                // 根目录加载检测登录授权
                getFolderList( folder,page,true);
            }else
                getSongList( folder, page);
        }else
            getFolderList(folder,page,false);
    }
    /**
     * Without credentials a user folder starts authorization and returns before the lists are
     * touched; with them it calls getUserFolderList and adds openId and openToken.
     */
    private void getFolderList( final Data.FolderInfo folder,  int  page,boolean IsRootFolder) {
        String folderId = folder.getId() != null ? folder.getId() : "0";
        Bundle bundle = new Bundle();
        /**
         * 授权后在接口中附带openId和openToken可获取用户歌单
         */
        String method = "getFolderList";
        Log.i(TAG,"New Bundle" );
        if(m_openId==null && m_openToken==null)
        {  // 默认请求
            Log.i(TAG,"Openid and token is null" );
            if(isUserFolder(folder.getType()))
            {  // 执行默认登录
                startAIDLAuth(folder);
                return;
            }else{
                 method = "getFolderList";
            }

        }
        else
        {
            Log.i(TAG,"Openid and token not null" );
            if(isUserFolder(folder.getType()))
            {
                method = "getUserFolderList";
                bundle.putString("openId",  m_openId);
                bundle.putString("openToken",  m_openToken);
            }else method = "getFolderList";
        }

        bundle.putString("folderId", folderId);
        bundle.putInt("folderType", folder.getType());
        bundle.putInt("page", page);

        m_curShowSonglist.clear();
        m_curShowFolderlist.clear();
        // Placeholder back row so the cleared list sent right away still offers navigation; the
        // reply rebuilds it.
        if(!IsRootFolder) m_curShowFolderlist.add(static_backFolder);

        try {
            XQPlay.GetQQMusicApi().executeAsync(method, bundle, new IQQMusicApiCallback.Stub(){
                @Override
                public void onReturn(Bundle result) throws RemoteException {
                    m_XQPlay.commonOpen(result);
                    int  iRet = result.getInt( "code");
                    if(iRet ==0)
                    {
                        String data = result.getString("data");
                        JsonArray jsonArray =  new JsonParser().parse(data).getAsJsonArray();
                        m_curShowFolderlist.clear();
                        // The rebuilt list adds the back row only when the stack is non-empty, so
                        // a non-root load at the top level ends up without one.
                        if(m_pathStack.isEmpty() ==false){m_curShowFolderlist.add(static_backFolder);}
                        for (JsonElement jsonElement : jsonArray) {
                            Data.FolderInfo f = m_gson.fromJson(jsonElement, Data.FolderInfo.class);
                            m_curShowFolderlist.add(f);
                        }
                        NotifyCurrData();
                    } else {
                        Log.i(TAG,"获取歌单失败" + iRet);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.i(TAG,"RException : "+ e.toString());
        }
        // Sends the cleared list immediately; the callback sends the filled list when the reply
        // comes.
        NotifyCurrData();
    }
    /**
     * Same method choice as getFolderList, with getSongList or getUserSongList, and the back song
     * shown only when the path stack is non-empty.
     */
    private void getSongList(final Data.FolderInfo folder,  int  page ) {
        String folderId = folder.getId() != null ? folder.getId() : "0";
        Log.i(TAG,"New Bundle" );
        Bundle bundle = new Bundle();
        String method="getSongList";
        if(m_openId==null && m_openToken==null)
        {  // 默认请求
            if(isUserFolder(folder.getType())) {
                // 执行默认登录
                startAIDLAuth(folder);
                return;
            }else method = "getSongList";
        }
        else
        {
            if(isUserFolder(folder.getType()))
            { method ="getUserSongList";
                bundle.putString("openId", m_openId);
                bundle.putString("openToken", m_openToken);
            }else method="getSongList";
        }

        bundle.putString("folderId", folderId);
        bundle.putInt("folderType", folder.getType());
        bundle.putInt("page", page);
        // The folder list is cleared too, because SelectIndex and NotifyCurrData prefer songs only
        // while the song list has rows.
        m_curShowFolderlist.clear();
        m_curShowSonglist.clear();
        if(!m_pathStack.isEmpty()) m_curShowSonglist.add(static_BackSong);

        try {
            XQPlay.GetQQMusicApi().executeAsync( method, bundle, new IQQMusicApiCallback.Stub(){
                @Override
                public void onReturn(Bundle result) throws RemoteException {
                    m_XQPlay.commonOpen(result);
                    int  iRet = result.getInt( "code");
                    if(iRet ==0)
                    {
                        String data = result.getString("data");
                        JsonArray jsonArray =  new JsonParser().parse(data).getAsJsonArray();
                        m_curShowSonglist.clear();
                        if(!m_pathStack.isEmpty()) m_curShowSonglist.add(static_BackSong);
                        for (JsonElement jsonElement : jsonArray) {
                            Data.Song f = m_gson.fromJson(jsonElement, Data.Song.class);
                            m_curShowSonglist.add(f);
                        }
                        NotifyCurrData();

                    } else {
                        Log.i(TAG,"获取歌曲列表失败 code:" + iRet);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.i(TAG,"RException : "+ e.toString());
        }
        NotifyCurrData();
    }


    /**
     * Results always start with the back song once OnInitBackInfo has run, even at the root, and
     * the path stack is left as it is, so choosing that row pops one folder or reloads the root.
     */
    public  void Search(String strSearch)
    {
        Bundle bundle = new Bundle();
        bundle.putString("keyword", strSearch);
        bundle.putBoolean("firstPage", true);
        Log.i(TAG,String.format("Search... key=%s",strSearch));
        m_curShowFolderlist.clear();
        m_curShowSonglist.clear();
        if(static_BackSong!=null)m_curShowSonglist.add(static_BackSong);
        try {
            XQPlay.GetQQMusicApi().executeAsync("search", bundle, new IQQMusicApiCallback.Stub(){
                @Override
                public void onReturn(Bundle result) throws RemoteException {
                    m_XQPlay.commonOpen(result);
                    int  iRet = result.getInt("code");
                    if(iRet ==0)
                    {
                        String data = result.getString("data");
                        JsonArray jsonArray =  new JsonParser().parse(data).getAsJsonArray();
                        m_curShowSonglist.clear();
                        if(static_BackSong!=null)m_curShowSonglist.add(static_BackSong);
                        for (JsonElement jsonElement : jsonArray) {
                            Data.Song f = m_gson.fromJson(jsonElement, Data.Song.class);
                            m_curShowSonglist.add(f);
                        }
                        NotifyCurrData();

                    } else {
                        Log.i(TAG,"获取Search歌曲列表失败" + iRet);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.i(TAG,"RException : "+ e.toString());
        }
        NotifyCurrData();
    }

    void   SelectInSongList(int iIndexRow)
    {
        Log.i(TAG,"SelectInSongList index="+ String.valueOf(iIndexRow) );
        if  ( iIndexRow>=0 && iIndexRow<m_curShowSonglist.size())
        {

            Data.Song  thisSong = m_curShowSonglist.get(iIndexRow);
            if (thisSong == null)
            {
                Log.i(TAG,"thisSong null" );
                return;
            }
            Log.i(TAG,String.format(Locale.CHINA,"SelectInSongList: songid=%s  ",thisSong.getId()) );
            // The back row leads to GoBack instead of playback.
            if(thisSong.getId().equals(String.valueOf(backId)))
            {
                this.GoBack();
                return;
            }
            Log.i(TAG,"Ready Play" );
            static_CurrSong= thisSong;
            ArrayList<String> songIdList = new ArrayList<>();
            boolean noBack=false;
            // Builds the play queue from every visible row except the back row.
            for (int i=0;i<m_curShowSonglist.size();++i)
            {
                Data.Song onesong =m_curShowSonglist.get(i);
                String thisID = onesong.getId();
                if (thisID.equals(String.valueOf(backId)))
                {
                    noBack=true;
                    continue;
                }
                songIdList.add(thisID);
            }
            // Example: rows back, A, B, C with B tapped at index 2 give the queue A, B, C and
            // start index 1.
            int curIndex = iIndexRow;
            if(noBack) curIndex--;

            this.m_XQPlay.playSong( songIdList,curIndex);

            //通知C#的
            NotifySongMsg();
        }else
        {
            Log.i(TAG,"越界" );
        }
    }

    /**
     * With an empty stack it reloads the root instead of failing; otherwise it pops the parent and
     * loads it as songs or folders according to isSongFolder.
     */
    void  GoBack()
    {
        if (m_pathStack.empty())
        {
            Log.i(TAG,"m_pathStack is empty" );
            // 无法返回上一级
            m_curFolder = m_rootFolder ;
            getFolderList( m_curFolder,0);
            return;
        }else{
            Log.i(TAG,"GoBack ready pop ptahStack" );
        }

        Data.FolderInfo  back_Folder = m_pathStack.pop();
        m_curFolder = back_Folder;
        if (back_Folder.isSongFolder())
        { // 打开歌曲列表
            getSongList( back_Folder,0);
        } else
        {
            getFolderList( back_Folder,0);
        }
    }

    void SelectInFolderList(int iIndexRow)
    	{//当前已经显示的是文件夹 还要进入下一层
            if  ( iIndexRow>=0 && iIndexRow<m_curShowFolderlist.size())
            {
                Data.FolderInfo thisfold= m_curShowFolderlist.get(iIndexRow);
                if(thisfold.getType()== backId)
                {
                    GoBack();
                    return;
                }
                //记录本次点击的文件夹
                boolean bPush = true;
                // The push is skipped when the top entry holds the same id object and type as the
                // current folder, so the same folder is not stacked twice.
                if (m_pathStack.isEmpty() == false)
                {
                    Data.FolderInfo  topPath = m_pathStack.peek();
					if     (topPath.getId() == m_curFolder.getId() && topPath.getType() == m_curFolder.getType())
                    {
                        bPush = false;
                    }
                }
                if(bPush == true)
                {
                    m_pathStack.push(m_curFolder);
                }
                // Set before the load starts, so a later selection pushes this folder as the
                // parent.
                m_curFolder = thisfold;
                //切换到下一级文件夹
                if(thisfold.isSongFolder())
                { // 打开歌曲列表
                    getSongList( thisfold,0);
                } else
                {
                    getFolderList(thisfold,0);
                }
                return;
            }else
            {
                Log.i(TAG,"SelectInFolderList 越界" );
            }

    	}
    /**
     * Songs take priority: when the song list has any row, even just the back row, the index
     * refers to it; otherwise it refers to folders.
     */
    public void SelectIndex(int iIndex)
    {
        if(m_curShowSonglist.size()>0)SelectInSongList(iIndex);
        else SelectInFolderList(iIndex);
    }

    /**
     * The msgid 1 message for the selected song, with TotalCount fixed at 1; nothing is sent while
     * no song is selected.
     */
    public void NotifySongMsg()
    {
        //通知C#的

            if(static_CurrSong==null) return;
            String curID  =   static_CurrSong.getId();
            String title= static_CurrSong.getTitle();
            String SingerName=  static_CurrSong.getSinger().getTitle();
            String Album  =   static_CurrSong.getAlbum().getTitle();
            String mid =     static_CurrSong.getMid();
            int    Type  =    static_CurrSong.getType();
            String CoverUrl= static_CurrSong.getAlbum().getCoverUri();
            int    TotalCount=1;
            // The texts are quoted as JSON strings, as in the play-state message.
            String rest= String.format(Locale.CHINA, "{\"msgid\":%d,\"ID\":%s,\"Title\":%s,\"SingerName\":%s,\"Album\":%s,\"Mid\":%s,\"Type\":%d,\"CoverUrl\":%s,\"TotalCount\":%d}", 1,JSONObject.quote(curID),JSONObject.quote(title),JSONObject.quote(SingerName),JSONObject.quote(Album),JSONObject.quote(mid),Type,JSONObject.quote(CoverUrl),TotalCount);
            UnityPlayer.UnitySendMessage("QplayPanel", "XQplayReciveMsg",rest);

    }
    /**
     * Sends the song list when it has rows, else the folder list, even if empty; Count is the list
     * size and includes the back row.
     */
    public void NotifyCurrData() {
        //通知C#的
        if(m_curShowFolderlist.size()==0 && m_curShowSonglist.size()==0)
        {
            Log.i(TAG,"存放数据的列表为空" );
        }
        String json;
        int TotalCount=0;
        if(m_curShowSonglist.size()>0)
        {
            json =m_gson.toJson(m_curShowSonglist);
            TotalCount= m_curShowSonglist.size();
        }else{
            json =m_gson.toJson(m_curShowFolderlist);
            TotalCount= m_curShowFolderlist.size();
        }
        String rest =String.format(Locale.CHINA, "{\"TabName\":\"%s\",\"Count\":%d,\"Lists\":%s}", this.GetTypeName(),TotalCount,json);
        UnityPlayer.UnitySendMessage("QplayPanel", "XQplayReciveData",rest);
    }
    void   UpdateTokenInfo(){}
    // 需要授权的用户文件夹类型
    private boolean isUserFolder(int folderType) {
        // Types 1 and 101 need openId and openToken; all other types use the public calls.
        return 1 == folderType || folderType == 101;
    }

}
