/*
 * Indexes every song in the catalogue's song sections by id at construction, and search, play and
 * the current-song queries read that index. While playing, elapsed time is positionMs plus the
 * time since resumedAt: 2000 ms stored and 1500 ms since resume give 3500. That is capped at the
 * song's duration, which is 0 when the song gives none. A page starts at page times PAGE_SIZE, so
 * page 1 holds items 50 to 99. play and changeState notify the listeners of their event. The user
 * lists accept only the openId and openToken from the last requestAuth that passed the sign check.
 */
package com.tencent.qqmusic.third.api;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener;
import com.tencent.tmgp.ylm.qplay.RSAUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the QQ Music app's API service (the app is a host program and is not rebuilt).
 * It answers the bridge's commands, in the caller's thread, from an in-memory catalogue that it
 * is given as JSON (catalogue.json beside it is a sample) and from its own playback, favourite
 * and authorisation state: "code" 0 on success with the result in "data". The catalogue maps
 * folder ids to the folders ("folderList", "userFolderList") or songs ("songList",
 * "userSongList") they hold; a song may give its "duration" in ms.
 */
public class QQMusicApiService extends IQQMusicApi.Stub {
    public static final String ACTION = "com.tencent.qqmusic.third.api.QQMusicApiService";
    public static final String PACKAGE = "com.tencent.qqmusic";

    public static final int CODE_OK = 0;
    public static final int CODE_ERROR = 1;
    public static final int CODE_NEED_LOGIN = 7;

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;

    private static final int PAGE_SIZE = 50;
    // 列表循环; no command here changes the play mode
    private static final int PLAY_MODE = 0;

    // QQ音乐一方的密钥: its own private key and the app's public key
    private static final String QQ_MUSIC_PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgRDMbPLHJ4fuqCuBajv91aHoZ3aeFVYJ9jvuG5j4C2CIoSSuVmfgQAEj8dlb7AeZRttMei8NxJjdmQMRqt3Xd9zrXHDxWKMGGc3SeajKv17c+a0c57Ln5Xa1/s2JjBJ91wNTb5wGE2+9fsYVR0B84q1GlCY8oy62W1Kq5t1sZ4zsGIY+zcTPyYQAHYGoFTSZTSXbv+DRoUltLBQOwJOaJHDH/GJmyy3JUq/8B8c4sjsW77CHX+FUyBpAGpmNmY/fGMlKq0jIxTs5Q4xJ0f7JJ4Hqj2PkwwIXKpCqaBFLTXgrosTVbEiQSdzJ6AuCBnDgBrsdjfKBlv9UoK5u5EDn7IhtARMwLMDdsflOIdrLRZXFKTcDG1lG9iQt4NRl2AiWZXRnU8PeoWu/SQ82PxM8g8JGBMcSQC0icNVAaeBjwmrihmPmFnKhyqqcJcyFiGYKsvXVCJ27TZLcOsynBMssEVncS37UTssNpIxQK7HcVzPFmQxKhXGOXQxx7f157S4d/mkvW8ipew2uBymCrxCbQnHK6bHFnVRyNz7oXTfbdldFikiufuB+bAu00gZ5BBw2KkJg177kE5o3nDYlaI9Ehd5CtN5Uhgmy+1RoblrTNGkGJDNeRDDRjQr2Singz7yfQQtzCAklL4Hi3si8yoZbiFtV9lcV0w6MdEJOXw93MTFMLMqyPidPv++YG8ResCi1PP6W97jNbt4InOen8PU3NSgrTNut+GtNwsJb/CNQ7QMSNyo7Mj//GIMS3nfLgblQcB33saOSFKWkF/FI6/vEYa72Ce3GRCehtP9";
    private static final String APP_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSSe2P6CdklkI0FJbSOE8E5WRXa18z5upWweZZSw8YK43CQ4Y4qzJgGapMQa0H3oV6mHgS5GVlUOxHdt8g6QRFKLlIj95YIBOQTquQb+q2odOwyMPXui7bu25RTTjxWVJUfamvM59PKYsF3eWxMfn4XDAfpRsp0slE7OIWgpZ1UQIDAQAB";

    private final JsonObject catalogue;
    private final Map<String, JsonObject> songsById = new LinkedHashMap<>();
    private final Map<String, List<IQQMusicApiEventListener>> listeners = new HashMap<>();
    private final Set<String> favouriteMids = new HashSet<>();

    private List<String> queue = new ArrayList<>();
    private int current = -1;
    private int playState = STATE_STOPPED;
    private long positionMs;
    private long resumedAt;
    private String openId;
    private String openToken;

    public QQMusicApiService(String catalogueJson) {
        catalogue = JsonParser.parseString(catalogueJson).getAsJsonObject();
        for (String section : new String[]{"songList", "userSongList"}) {
            if (!catalogue.has(section)) continue;
            for (Map.Entry<String, JsonElement> folder : catalogue.getAsJsonObject(section).entrySet()) {
                for (JsonElement song : folder.getValue().getAsJsonArray()) {
                    songsById.put(song.getAsJsonObject().get("id").getAsString(), song.getAsJsonObject());
                }
            }
        }
    }

    @Override
    public Bundle execute(String action, Bundle params) throws RemoteException {
        if (params == null) params = new Bundle();
        Bundle result = new Bundle();
        int code = CODE_OK;
        JsonObject song = current >= 0 ? songsById.get(queue.get(current)) : null;
        switch (action) {
            case "hi":
                break;
            case "getUserFolderList":
            case "getUserSongList":
                // a user's lists need the openId and openToken that requestAuth gave; then as below
                if (openId == null || !openId.equals(params.getString("openId")) || !openToken.equals(params.getString("openToken"))) {
                    code = CODE_NEED_LOGIN;
                    break;
                }
            case "getFolderList":
            case "getSongList":
                // getFolderList reads the section "folderList", getUserSongList "userSongList"
                result.putString("data", list(action.substring(3, 4).toLowerCase() + action.substring(4), params).toString());
                break;
            case "search":
                result.putString("data", search(params.getString("keyword", "")).toString());
                break;
            case "playSongIdAtIndex":
                code = play(params.getStringArrayList("songIdList"), params.getInt("index"));
                break;
            case "getCurrentSong":
                result.putString("data", song == null ? null : song.toString());
                break;
            case "getPlaybackState":
                result.putInt("data", playState);
                break;
            case "getCurrTime":
                result.putLong("data", playState == STATE_PLAYING ? Math.min(totalTime(song), positionMs + SystemClock.elapsedRealtime() - resumedAt) : positionMs);
                break;
            case "getTotalTime":
                result.putLong("data", totalTime(song));
                break;
            case "getPlayMode":
                result.putInt("data", PLAY_MODE);
                break;
            case "pauseMusic":
            case "resumeMusic":
            case "stopMusic":
                code = song == null ? CODE_ERROR : changeState(action);
                break;
            case "addToFavourite":
            case "removeFromFavourite":
            case "isFavouriteMid":
                code = favourite(action, params.getStringArrayList("midList"), result);
                break;
            case "requestAuth":
                code = requestAuth(params.getString("encryptString"), result);
                break;
            default:
                code = CODE_ERROR;
        }
        result.putInt("code", code);
        return result;
    }

    @Override
    public void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException {
        callback.onReturn(execute(action, params));
    }

    @Override
    public void registerEventListener(List<String> events, IQQMusicApiEventListener listener) {
        for (String event : events) {
            if (!listeners.containsKey(event)) listeners.put(event, new ArrayList<IQQMusicApiEventListener>());
            listeners.get(event).add(listener);
        }
    }

    @Override
    public void unregisterEventListener(List<String> events, IQQMusicApiEventListener listener) {
        for (String event : events) {
            if (listeners.containsKey(event)) listeners.get(event).remove(listener);
        }
    }

    /** One page of the folders or songs that a folder of the given catalogue section holds. */
    private JsonArray list(String section, Bundle params) {
        JsonArray page = new JsonArray();
        JsonObject folders = catalogue.has(section) ? catalogue.getAsJsonObject(section) : new JsonObject();
        String folderId = params.getString("folderId", "0");
        if (!folders.has(folderId)) return page;
        JsonArray all = folders.getAsJsonArray(folderId);
        for (int i = params.getInt("page") * PAGE_SIZE; i < all.size() && page.size() < PAGE_SIZE; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private JsonArray search(String keyword) {
        JsonArray found = new JsonArray();
        for (JsonObject song : songsById.values()) {
            String singer = song.has("singer") ? song.getAsJsonObject("singer").get("title").getAsString() : "";
            if (song.get("title").getAsString().contains(keyword) || singer.contains(keyword)) found.add(song);
        }
        return found;
    }

    private long totalTime(JsonObject song) {
        return song != null && song.has("duration") ? song.get("duration").getAsLong() : 0;
    }

    private int play(List<String> songIds, int index) throws RemoteException {
        if (songIds == null || index < 0 || index >= songIds.size() || !songsById.containsKey(songIds.get(index))) {
            return CODE_ERROR;
        }
        queue = new ArrayList<>(songIds);
        current = index;
        positionMs = 0;
        resumedAt = SystemClock.elapsedRealtime();
        playState = STATE_PLAYING;
        notifyEvent("API_EVENT_PLAY_SONG_CHANGED");
        return CODE_OK;
    }

    private int changeState(String action) throws RemoteException {
        long now = SystemClock.elapsedRealtime();
        if (action.equals("resumeMusic")) {
            if (playState != STATE_PLAYING) resumedAt = now;
            playState = STATE_PLAYING;
        } else if (action.equals("pauseMusic")) {
            if (playState == STATE_PLAYING) positionMs += now - resumedAt;
            playState = STATE_PAUSED;
        } else {
            positionMs = 0;
            playState = STATE_STOPPED;
        }
        notifyEvent("API_EVENT_PLAY_STATE_CHANGED");
        return CODE_OK;
    }

    private int favourite(String action, List<String> mids, Bundle result) {
        if (mids == null) return CODE_ERROR;
        boolean[] isFavourite = new boolean[mids.size()];
        for (int i = 0; i < mids.size(); i++) {
            if (action.equals("addToFavourite")) favouriteMids.add(mids.get(i));
            else if (action.equals("removeFromFavourite")) favouriteMids.remove(mids.get(i));
            isFavourite[i] = favouriteMids.contains(mids.get(i));
        }
        if (action.equals("isFavouriteMid")) result.putBooleanArray("data", isFavourite);
        return CODE_OK;
    }

    /**
     * Checks the app's sign over its nonce, then answers openId, openToken and its own signed
     * nonce, encrypted with the app's public key.
     */
    private int requestAuth(String encryptString, Bundle result) {
        try {
            byte[] plain = RSAUtils.decryptByPrivateKey(Base64.decode(encryptString, Base64.DEFAULT), QQ_MUSIC_PRIVATE_KEY);
            JSONObject request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (!RSAUtils.verify(request.getString("nonce").getBytes(StandardCharsets.UTF_8), APP_PUBLIC_KEY, request.getString("sign"))) {
                return CODE_ERROR;
            }
            openId = UUID.randomUUID().toString();
            openToken = UUID.randomUUID().toString();
            String nonce = String.valueOf(System.currentTimeMillis());
            JSONObject answer = new JSONObject().put("openId", openId).put("openToken", openToken).put("nonce", nonce)
                    .put("sign", RSAUtils.sign(nonce.getBytes(StandardCharsets.UTF_8), QQ_MUSIC_PRIVATE_KEY));
            byte[] encrypted = RSAUtils.encryptByPublicKey(answer.toString().getBytes(StandardCharsets.UTF_8), APP_PUBLIC_KEY);
            result.putString("encryptString", Base64.encodeToString(encrypted, Base64.DEFAULT));
            return CODE_OK;
        } catch (Exception e) {
            return CODE_ERROR;
        }
    }

    private void notifyEvent(String event) throws RemoteException {
        if (!listeners.containsKey(event)) return;
        for (IQQMusicApiEventListener listener : new ArrayList<>(listeners.get(event))) {
            listener.onEvent(event, new Bundle());
        }
    }
}
