/*
 * Drives the music bridge through MainActivity's QP_ entry points. The tests register a
 * QQMusicApiService filled from a JSON catalogue file as the service bound for the music app's
 * action and package. Each test launches the activity, installs the service and connects through
 * QP_Init, QP_Start and a main-looper idle. Results are read from what the game would receive:
 * lists under XQplayReciveData, and JSON events under XQplayReciveMsg told apart by msgid (1 for
 * the track, 2 for play state, 3 for connection). Direct execute calls on the service give a check
 * that does not depend on the bridge's own messages.
 */
package com.tencent.tmgp.ylm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.qqmusic.third.api.QQMusicApiService;
import com.tencent.tmgp.ylm.qplay.XQPlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game drives QQ Music through MainActivity.QP_* with the app's stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class QQMusicBridgeTest {
    /**
     * Robolectric returns this component on binding, and the same name is passed when faking a
     * disconnection.
     */
    private static final ComponentName QQ_MUSIC = new ComponentName(QQMusicApiService.PACKAGE, QQMusicApiService.class.getName());
    private QQMusicApiService qqMusic;

    /** Installs the QQ Music app's stand-in over the sample catalogue, for the app to bind. */
    public static QQMusicApiService installQQMusic() throws Exception {
        // Public and static so GameHostExample can install the same catalogue.
        return installQQMusic(sampleCatalogue());
    }

    private static String sampleCatalogue() throws Exception {
        // Paths.get resolves the relative path against the working directory, so tests must run
        // from the directory that holds stubs/.
        return new String(Files.readAllBytes(Paths.get("stubs/com/tencent/qqmusic/third/api/catalogue.json")), StandardCharsets.UTF_8);
    }

    private static QQMusicApiService installQQMusic(String catalogue) {
        QQMusicApiService qqMusic = new QQMusicApiService(catalogue);
        // Any bindService for this action and package is answered with this component and service
        // object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(QQMusicApiService.ACTION).setPackage(QQMusicApiService.PACKAGE), QQ_MUSIC, qqMusic);
        return qqMusic;
    }

    @Before
    public void launchWithQQMusicInstalled() throws Exception {
        // The activity is launched before the service is registered; binding only happens later,
        // in connect.
        Robolectric.buildActivity(MainActivity.class).setup();
        qqMusic = installQQMusic();
    }

    private static void connect() {
        MainActivity.QP_Init();
        MainActivity.QP_Start();
        // onServiceConnected is delivered on the main looper, so the bridge is not connected until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject lastList() throws Exception {
        List<String> lists = GameMessages.to("QplayPanel", "XQplayReciveData");
        // Parses the newest list, and throws if no list has been sent yet.
        return new JSONObject(lists.get(lists.size() - 1));
    }

    private static List<String> titles(JSONObject list) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray entries = list.getJSONArray("Lists");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Each row's name comes from mainTitle when present and title otherwise, so the back
            // row is counted as well.
            titles.add(entry.has("mainTitle") ? entry.getString("mainTitle") : entry.getString("title"));
        }
        return titles;
    }

    /**
     * Returns the newest event with this msgid, or null if there is none, in which case the
     * caller's getInt throws.
     */
    private static JSONObject lastMessage(int msgid) throws Exception {
        JSONObject last = null;
        for (String text : GameMessages.to("QplayPanel", "XQplayReciveMsg")) {
            JSONObject message = new JSONObject(text);
            if (message.getInt("msgid") == msgid) last = message;
        }
        return last;
    }

    private String currentSongId() throws Exception {
        // Reads the current song straight from the service, bypassing the bridge's messages.
        return new JSONObject(qqMusic.execute("getCurrentSong", null).getString("data")).getString("id");
    }

    @Test
    public void connectShowsTheRootListAndADisconnectionIsReported() throws Exception {
        connect();

        assertEquals(1, lastMessage(3).getInt("IsConnected"));
        assertEquals("QQ音乐", lastList().getString("TabName"));
        assertEquals(Arrays.asList("排行榜", "每日推荐"), titles(lastList()));

        Application app = RuntimeEnvironment.getApplication();
        // The first bound connection is the bridge's, and calling onServiceDisconnected on it
        // mimics the music app going away.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(QQ_MUSIC);
        assertEquals(0, lastMessage(3).getInt("IsConnected"));

        // Reconnecting binds again, and after the idle the flag is back to 1.
        MainActivity.QP_ReConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lastMessage(3).getInt("IsConnected"));
    }

    @Test
    public void browseIntoAFolderAndBackAndReuseATab() throws Exception {
        connect();

        // Index 0 on the root opens the first folder, whose list starts with a back row; index 0
        // there goes back up to the root.
        MainActivity.QP_SelectIndex(0);
        assertEquals(Arrays.asList(".. 返回上一级", "流行榜", "新歌榜"), titles(lastList()));
        MainActivity.QP_SelectIndex(0);
        assertEquals(Arrays.asList("排行榜", "每日推荐"), titles(lastList()));

        // Switching to a tab not shown before sends its list straight away.
        MainActivity.QP_ChangeViewTab("每日推荐", "20", 103);
        assertEquals("每日推荐", lastList().getString("TabName"));
        assertEquals(Arrays.asList("山间小路"), titles(lastList()));
        int sent = GameMessages.to("QplayPanel", "XQplayReciveData").size();
        // Switching back to the root tab sends no list, as the unchanged count shows, yet it does
        // become current: index 1 afterwards opens the root's second folder.
        MainActivity.QP_ChangeViewTab("QQ音乐", "0", 0);
        assertEquals(sent, GameMessages.to("QplayPanel", "XQplayReciveData").size());
        MainActivity.QP_SelectIndex(1);
        assertEquals(Arrays.asList(".. 返回上一级", "山间小路"), titles(lastList()));
    }

    @Test
    public void playARowOfASongListThenToggleAndStop() throws Exception {
        connect();
        MainActivity.QP_SelectIndex(0);
        MainActivity.QP_SelectIndex(1);
        // The rows are back, then three songs, so index 2 is the second song.
        assertEquals(Arrays.asList(".. 返回上一级", "晴天之后", "海边的风", "夜行列车"), titles(lastList()));

        MainActivity.QP_SelectIndex(2);
        // Song 1002 is now playing in the service; event 1 names it, and event 2 reports playing
        // with a total time of 198.
        assertEquals("1002", currentSongId());
        assertEquals("1002", lastMessage(1).getString("ID"));
        assertEquals(QQMusicApiService.STATE_PLAYING, lastMessage(2).getInt("PlayState"));
        assertEquals(198, lastMessage(2).getInt("TotalPlayTime"));

        // QP_Play toggles between playing and paused.
        MainActivity.QP_Play();
        assertEquals(QQMusicApiService.STATE_PAUSED, lastMessage(2).getInt("PlayState"));
        MainActivity.QP_Play();
        assertEquals(QQMusicApiService.STATE_PLAYING, lastMessage(2).getInt("PlayState"));
        MainActivity.QP_Pause();
        assertEquals(QQMusicApiService.STATE_PAUSED, lastMessage(2).getInt("PlayState"));
        MainActivity.QP_ExecuteCmd("resumeMusic");
        assertEquals(QQMusicApiService.STATE_PLAYING, lastMessage(2).getInt("PlayState"));
        // The connection is captured before stopping, to check that stop unbinds this very one.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        MainActivity.QP_Stop();
        assertEquals(QQMusicApiService.STATE_STOPPED, lastMessage(2).getInt("PlayState"));

        // A connection still bound gets no new onServiceConnected, so stopping releases it for the next start.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        // Starting again binds a fresh connection; the path 1, 1 opens the second root folder and
        // plays its first song, 1005.
        MainActivity.QP_Start();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.QP_SelectIndex(1);
        MainActivity.QP_SelectIndex(1);
        assertEquals("1005", lastMessage(2).getString("ID"));
        assertEquals(QQMusicApiService.STATE_PLAYING, lastMessage(2).getInt("PlayState"));
    }

    @Test
    public void aQuoteOrBackslashInASongKeepsItsMessagesValid() throws Exception {
        // Registered after the @Before one, so the new binding uses this catalogue, where one
        // title contains a double quote and a trailing backslash.
        installQQMusic(sampleCatalogue().replace("海边的风", "海边的\\\"风\\\\"));
        connect();

        MainActivity.QP_Search("海边");
        // Row 0 is the back row, so row 1 plays the first match.
        MainActivity.QP_SelectIndex(1);

        // Both events parse as JSON and keep the quote and backslash intact, so the bridge escapes
        // them when it builds the message text.
        assertEquals("海边的\"风\\", lastMessage(1).getString("Title"));
        assertEquals("海边的\"风\\", lastMessage(2).getString("title"));
    }

    @Test
    public void searchListsTheMatchingSongsBehindABackEntry() throws Exception {
        connect();

        MainActivity.QP_Search("林小北");

        // Search results sit behind a back row, and going back leads to the root list.
        assertEquals(Arrays.asList(".. 返回上一级", "晴天之后", "夜行列车"), titles(lastList()));
        MainActivity.QP_SelectIndex(0);
        assertEquals(Arrays.asList("排行榜", "每日推荐"), titles(lastList()));
    }

    @Test
    public void favouriteTheCurrentSongOrAListedOne() throws Exception {
        connect();
        MainActivity.QP_Search("晴天");
        MainActivity.QP_SelectIndex(1);
        // The first match starts out as not favoured (IsLove 0).
        assertEquals(0, lastMessage(2).getInt("IsLove"));

        // 1 favours and 0 unfavours the current song, and each change is reported in a new state
        // event.
        MainActivity.QP_Favourite(1);
        assertEquals(1, lastMessage(2).getInt("IsLove"));
        MainActivity.QP_Favourite(0);
        assertEquals(0, lastMessage(2).getInt("IsLove"));

        MainActivity.QP_Search("初雪");
        // Afterwards the service holds m1004, a song from this search, as a favourite, while
        // m1001, unfavoured above, stays false.
        MainActivity.QP_FavInList(1, 1);
        Bundle midList = new Bundle();
        midList.putStringArrayList("midList", new ArrayList<>(Arrays.asList("m1004", "m1001")));
        assertTrue(Arrays.equals(new boolean[]{true, false}, qqMusic.execute("isFavouriteMid", midList).getBooleanArray("data")));
    }

    @Test
    public void authoriseThenListTheUsersFolders() throws Exception {
        connect();

        MainActivity.QP_TestAuth();
        boolean authorised = false;
        // Success is read from the XQPlay log line that carries the openid ticket, since no game
        // message reports it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XQPlay")) authorised |= item.msg.startsWith("授权成功 票据:openid=");
        assertTrue(authorised);

        // After authorising, the user's tab lists a single folder, and opening it shows that
        // folder's one song behind a back row.
        MainActivity.QP_ChangeViewTab("我的", "0", 1);
        assertEquals("我的", lastList().getString("TabName"));
        assertEquals(Arrays.asList("我喜欢"), titles(lastList()));
        MainActivity.QP_SelectIndex(0);
        assertEquals(Arrays.asList(".. 返回上一级", "海边的风"), titles(lastList()));
    }

    @Test
    public void nothingHappensBeforeInitWhileDisconnectedOrOutOfRange() throws Exception {
        // As in a new process, where no QQ Music API has connected yet
        ReflectionHelpers.setStaticField(XQPlay.class, "m_QQMusicApi", null);
        // With no API present, onDestroy does not throw, and none of the QP_ calls below sends a
        // list or an event.
        new XQPlay().onDestroy();
        MainActivity.QP_Start();
        MainActivity.QP_Search("林小北");
        MainActivity.QP_SelectIndex(0);
        MainActivity.QP_Play();
        assertTrue(GameMessages.to("QplayPanel", "XQplayReciveData").isEmpty());
        assertTrue(GameMessages.to("QplayPanel", "XQplayReciveMsg").isEmpty());

        // ExceuteCmd reports the missing connection with this exact string instead of throwing.
        assertEquals("not connect with qqmuisc", new XQPlay().ExceuteCmd("pauseMusic"));

        connect();
        int sent = GameMessages.all().size();
        // The root list has two rows, so 2 and -1 are both out of range: nothing is sent, and the
        // service never starts a song, so its current-song data stays null.
        MainActivity.QP_SelectIndex(2);
        MainActivity.QP_SelectIndex(-1);
        assertEquals(sent, GameMessages.all().size());
        assertEquals(null, qqMusic.execute("getCurrentSong", null).getString("data"));
    }
}
