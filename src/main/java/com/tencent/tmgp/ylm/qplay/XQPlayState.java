/*
 * Polls the music app's service for the current song, playback state, elapsed and total time and
 * play mode, keeps them in fields, and forwards them as one JSON message to the Unity object
 * QplayPanel. SyncPlayState makes the synchronous queries and stores the song in the static slot
 * shared with XQPlayViewListData, then asks asynchronously whether the song is a favourite. The
 * state is sent at the end of the sync and again when a favourite answer arrives, so Unity can get
 * two messages per sync. SetOwner must be called first, or the sync does nothing.
 */
package com.tencent.tmgp.ylm.qplay;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class XQPlayState {
    private String TAG = "XQPlay";

    /**
     * Raw getPlaybackState value, passed to Unity without mapping.
     */
    private int	m_curPlayState 		= 0;		//播放状态
    /**
     * Whole seconds: the service value is divided by 1000 with truncation, so 90500 becomes 90.
     */
    private long	m_curPlayTime 		= 0;		//当前播放时间 秒
    private long	m_totalPlayTime 	= 0; 	    //总的播放时间
    /**
     * Written only by the favourite callback, so it keeps its last value when that lookup fails.
     */
    private boolean m_IsLove = false;

    private int m_PlayMode = 0;//播放模式

    XQPlay m_XQPlay= null;

    public void SetOwner(XQPlay owner){m_XQPlay =owner;}
    public int GetCurrPlayState(){return m_curPlayState;}

    public void SyncPlayState(IQQMusicApi QQMusicApi,Gson gson)
    {
        try {
            // This return is inside the try, so it also skips the final notify and Unity gets no
            // message.
            if(m_XQPlay==null)return;
            Bundle resultBundle = QQMusicApi.execute("getCurrentSong",null);
            Data.Song curSong = gson.fromJson(resultBundle.getString("data"), Data.Song.class);
            // With no current song nothing is stored or sent; the shared current song keeps its
            // previous value.
            if(curSong==null)return;
            XQPlayViewListData.SetCurrSong(curSong);

            resultBundle = QQMusicApi.execute("getPlaybackState",null);
            m_curPlayState=resultBundle.getInt("data");

            resultBundle = QQMusicApi.execute("getCurrTime",null);
            // A null reply resets the field to zero rather than leaving the previous song's value.
            if(resultBundle!=null)
            {
                m_curPlayTime=resultBundle.getLong("data")/1000;
            }else{
                m_curPlayTime=0;
            }

            resultBundle = QQMusicApi.execute("getTotalTime",null);
            if(resultBundle!=null)
            {
                m_totalPlayTime = resultBundle.getLong("data")/1000;
            }else{
                m_totalPlayTime=0;
            }

            resultBundle = QQMusicApi.execute("getPlayMode",null);
            if(resultBundle!=null)
            {
                m_PlayMode = resultBundle.getInt("data");
            }else{
                m_PlayMode=0;
            }

            Bundle bundle = new Bundle();
            ArrayList<String> midList = new ArrayList<>();
            midList.add(curSong.getMid());
            bundle.putStringArrayList("midList", midList);
            // The answer arrives later through the callback and triggers a second message only
            // when the reply passes commonOpen, has code 0 and carries at least one flag.
            QQMusicApi.executeAsync("isFavouriteMid", bundle, new IQQMusicApiCallback.Stub(){
                @Override
                public void onReturn(Bundle bundle) throws RemoteException {
                    if(!m_XQPlay.commonOpen(bundle))return;
                    int code = bundle.getInt("code");
                    if (code == 0) {
                        boolean[] isFavourite = bundle.getBooleanArray ("data");
                        if (isFavourite != null && isFavourite.length>0)
                        {
                            m_IsLove = isFavourite[0];
                            NotifyPlayStateMsg();
                        }

                    } else {
                        Log.i(TAG, "获取收藏状态失败 ");
                    }
                }
            });
        } catch (RemoteException retException) {
            Log.d("XQPlayState", "状态获取失败：" + retException.toString());
        }
        // Runs after a RemoteException too, sending whatever the fields held when the failure
        // happened.
        NotifyPlayStateMsg();
    }
    private String GetStateJsonString()
    {
        int islove = m_IsLove?1:0;
        String curID="";
        String curTitle="";
        String singerName="";
        if(XQPlayViewListData.static_CurrSong!=null)
        {
            curID = XQPlayViewListData.static_CurrSong.getId();
            curTitle =XQPlayViewListData.static_CurrSong.getTitle();
            singerName = XQPlayViewListData.static_CurrSong.getSinger().getTitle();
        }
        // msgid 2 marks a play-state message; NotifySongMsg uses msgid 1 on the same receiver.
        // IsLove is sent as 0 or 1. The texts are quoted as JSON strings, so a quote or backslash
        // in a title keeps the message valid.
        return String.format(Locale.CHINA, "{\"msgid\":%d,\"ID\":%s,\"title\":%s,\"singerName\":%s,\"PlayState\":%d,\"Progress\":%d,\"TotalPlayTime\":%d,\"PlayMode\":%d,\"IsLove\":%d}", 2,JSONObject.quote(curID),JSONObject.quote(curTitle),JSONObject.quote(singerName), this.m_curPlayState,this.m_curPlayTime,this.m_totalPlayTime,this.m_PlayMode,islove);
    }


    private void NotifyPlayStateMsg()
    {
        // XQplayReciveMsg receives both the play-state and the selected-song messages, told apart
        // by msgid; list data goes to XQplayReciveData.
        UnityPlayer.UnitySendMessage("QplayPanel", "XQplayReciveMsg",GetStateJsonString());
    }



}
