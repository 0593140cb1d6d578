/*
 * Drives PlayerActivity end to end against the stub panel. Each test logs in through MainActivity
 * with Stand.login and starts the activity with a "media" JSON extra built from Backend.play
 * descriptors. It then waits for the player with Stand.until, acts through views found by content
 * description or text, and checks the ExoPlayer held in the activity's private "player" field.
 * option always acts on the latest dialog, so each call targets whatever menu the previous click
 * opened. Positions are checked within 300 ms because playback keeps moving while the looper is
 * idled.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PlayerActivity's jobs, started as its host starts it, after a provider login through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /** The media extra: the first key's descriptor from Backend.play, with every key's in the queue. */
    static ActivityController<PlayerActivity> start(boolean mini, String... keys) throws Exception {
        // Each key goes through AppRuntime.backend.play, so a login must have set that backend
        // before this runs.
        JSONArray queue = new JSONArray();
        for (String key : keys) queue.put(AppRuntime.backend.play(new JSONObject().put("key", key)));
        // The first descriptor is copied through toString before "queue" is added; putting the
        // queue into its own first element would make the JSON contain itself, and toString would
        // recurse without end.
        return start(new JSONObject(queue.getJSONObject(0).toString()).put("queue", queue), mini);
    }

    static ActivityController<PlayerActivity> start(JSONObject media, boolean mini) {
        // The descriptor travels as a JSON string; "mini_preview" true is what the mini preview
        // test uses to get the PreviewPanel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("media", media.toString()).putExtra("mini_preview", mini);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    static ExoPlayer ready(PlayerActivity activity) throws Exception {
        // Stand.until idles the main looper while polling, which lets the player reach
        // STATE_READY; a clip that never loads fails after the 20 s limit.
        ExoPlayer player = Ui.player(activity); Stand.until(() -> player.getPlaybackState() == Player.STATE_READY); return player;
    }

    /**
     * Reads the private "current" descriptor, which the queue tests use to tell which item is
     * loaded.
     */
    static String key(PlayerActivity activity) throws Exception { return ((JSONObject) Ui.field(activity, "current")).getString("key"); }
    /**
     * Clicks a row by position in the most recently shown dialog; the tests rely on the menu
     * order, for example 1 for subtitles and 5 for the external player.
     */
    static void option(int index) { AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); shadowOf(dialog.getListView()).performItemClick(index); }

    @Test public void fullScreenControlsPlayPauseSkipAndSeek() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        PlayerActivity activity = start(false, "movies:301").get(); View root = Stand.root(activity); ExoPlayer player = ready(activity);
        assertTrue(Ui.has(root, "Corrida na Serra"));
        Ui.described(root, "Pausar").performClick(); assertFalse(player.getPlayWhenReady());
        Ui.described(root, "Reproduzir").performClick(); assertTrue(player.getPlayWhenReady());
        // From 0 the forward button is expected at 10 000 ms, and the back button returns to 0,
        // each within 300 ms.
        Ui.described(root, "Avançar 10 segundos").performClick(); assertEquals(10_000, player.getCurrentPosition(), 300);
        Ui.described(root, "Voltar 10 segundos").performClick(); assertEquals(0, player.getCurrentPosition(), 300);
        SeekBar seek = (SeekBar) Ui.described(root, "Posição do vídeo");
        // The listener is called directly with fromUser true; progress 500 is expected to land on
        // 15 000 ms of the 30 s clip, and the time label then reads "0:15 / 0:30".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true); assertEquals(15_000, player.getCurrentPosition(), 300);
        Stand.until(() -> Ui.has(root, "0:15 / 0:30"));
    }

    @Test public void queueMovesBothWaysAndAdvancesAtTheEnd() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        PlayerActivity activity = start(false, "movies:301", "movies:302", "movies:303").get(); View root = Stand.root(activity);
        // With three items queued and the first playing, "Anterior" is hidden.
        assertEquals(View.GONE, Ui.described(root, "Anterior").getVisibility());
        Ui.described(root, "Próximo").performClick(); assertEquals("movies:302", key(activity)); assertTrue(Ui.has(root, "Missão Litoral"));
        // Media previous from the second item goes back to the first; the repeat shows it stays on
        // the first instead of wrapping.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)); assertEquals("movies:301", key(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)); assertEquals("movies:301", key(activity));
        // Seeking to 29 500 ms of the 30 s clip lets it end, and the queue is expected to advance
        // on its own to the next key.
        ExoPlayer player = ready(activity); player.seekTo(29_500);
        Stand.until(() -> "movies:302".equals(key(activity)));
        // Once the last item is reached, "Próximo" is hidden, and the media next key must then
        // leave 303 loaded.
        Ui.described(root, "Próximo").performClick(); assertEquals(View.GONE, Ui.described(root, "Próximo").getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)); assertEquals("movies:303", key(activity));
    }

    @Test public void optionsChangeTracksSpeedFitRetryAndExternalPlayer() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        PlayerActivity activity = start(false, "movies:301").get(); View root = Stand.root(activity); ExoPlayer player = ready(activity);
        View more = Ui.described(root, "Mais opções do player");
        // Option 0 opens a second list whose first row is "Automático"; it is read from the dialog
        // that replaced the options menu.
        more.performClick(); option(0); assertEquals("Automático", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        // Option 1 opens the subtitle list with "Desativar" first; picking it must add the text
        // track type to the disabled types.
        more.performClick(); option(1); assertEquals("Desativar", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        option(0); assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(com.google.android.exoplayer2.C.TRACK_TYPE_TEXT));
        // Option 2 opens the speed list, and its row at index 4 is expected to set 1.5x.
        more.performClick(); option(2); option(4); assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001);
        // Option 3 changes the fit mode and reports it only by toast, so the toast text is what
        // gets checked.
        more.performClick(); option(3); assertEquals("Preencher a tela", ShadowToast.getTextOfLatestToast());
        // Option 4 must leave playback requested.
        more.performClick(); option(4); assertTrue(player.getPlayWhenReady());
        // Option 5 starts a chooser, so the target URL is read from the wrapped EXTRA_INTENT; it
        // is the stub's movie URL with the login's user and password in the path.
        more.performClick(); option(5);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stand.base() + "/movie/cliente/senha123/301.mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
    }

    @Test public void popUpEntersPictureInPicture() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        // Makes the shadow package manager report picture-in-picture support before the activity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        PlayerActivity activity = start(false, "live:101").get();
        Ui.described(Stand.root(activity), "PopUp").performClick();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test public void miniPreviewPanelFavoriteQueueAndFullScreen() throws Exception {
        MainActivity main = Stand.login("1234", "cliente", "senha123");
        // mini is true, and the queue mixes a live channel with a movie so the panel can switch
        // between them.
        ActivityController<PlayerActivity> controller = start(true, "live:101", "movies:302"); PlayerActivity activity = controller.get(); View root = Stand.root(activity);
        PreviewPanel panel = (PreviewPanel) Ui.find(root, v -> v instanceof PreviewPanel);
        // Details load in the background, so the test waits until "Carregando" is gone and the
        // channel title is on screen.
        assertTrue(panel.isShown()); Stand.until(() -> !Ui.has(panel, "Carregando") && Ui.shows(panel, "Esporte em Debate"));
        // The favorite toggle must switch its label at once, and MainActivity's "Favoritos" must
        // then list the channel, so both activities see the same favorites.
        Ui.click(panel, "♡ Adicionar"); assertTrue(Ui.has(panel, "♥ Na minha lista"));
        Ui.click(Stand.root(main), "Favoritos"); assertTrue(Ui.has(Stand.root(main), "♥  ESPORTE MAX HD"));
        // Clicking a queue entry in the panel switches the current key, after which the panel
        // shows text starting with "Ação".
        Ui.click(panel, "Missão Litoral"); assertEquals("movies:302", key(activity)); Stand.until(() -> Ui.has(panel, "Ação"));
        // "Tela cheia" hides the panel; the first back returns to it without finishing, and only
        // the second back finishes the activity.
        Ui.click(root, "Tela cheia"); assertFalse(panel.isShown());
        activity.onBackPressed(); assertTrue(panel.isShown()); assertFalse(activity.isFinishing());
        activity.onBackPressed(); assertTrue(activity.isFinishing());
    }

    @Test public void mediaSessionAndMediaKeysControlPlayback() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        PlayerActivity activity = start(false, "movies:301").get(); ExoPlayer player = ready(activity);
        // Reaches the platform MediaSession through the private "mediaSession" field and then that
        // object's own "session" field.
        MediaSession session = Ui.field(Ui.field(activity, "mediaSession"), "session");
        assertTrue(session.isActive());
        // What a controller's pause() becomes inside the session: a message to the callback on the player's handler.
        Field pause = Class.forName("android.media.session.MediaSession$CallbackMessageHandler").getDeclaredField("MSG_PAUSE"); pause.setAccessible(true);
        // postToCallback is private, so it is opened and invoked by reflection with the looked-up
        // message code and no extras.
        Method post = MediaSession.class.getDeclaredMethod("postToCallback", MediaSessionManager.RemoteUserInfo.class, int.class, Object.class, Bundle.class); post.setAccessible(true);
        post.invoke(session, new MediaSessionManager.RemoteUserInfo("test", 0, 0), pause.getInt(null), null, null);
        // The message is handled through a handler, so the test polls until playWhenReady drops.
        Stand.until(() -> !player.getPlayWhenReady());
        // The play/pause key turns playback back on, and the stop key finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)); assertTrue(player.getPlayWhenReady());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)); assertTrue(activity.isFinishing());
    }

    /**
     * The television qualifier configures the device as a TV for this test only.
     */
    @Config(qualifiers = "television")
    @Test public void tvRemoteRevealsControlsThenActs() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        PlayerActivity activity = start(false, "movies:301").get(); View root = Stand.root(activity); ExoPlayer player = ready(activity);
        // On TV the controls start hidden; the first D-pad center press reveals them, pauses and
        // focuses "Reproduzir".
        View overlay = Ui.described(root, "Controles do vídeo"); assertFalse(overlay.isShown());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(overlay.isShown()); assertFalse(player.getPlayWhenReady()); assertTrue(Ui.described(root, "Reproduzir").isFocused());
        // The menu key opens the options dialog directly.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void progressIsSavedThroughTheBackendAndResumesInMainActivity() throws Exception {
        MainActivity main = Stand.login("1234", "cliente", "senha123"); View home = Stand.root(main);
        // Ticks the first checkbox on the Ajustes screen; the resume checks below depend on it
        // keeping positions.
        Ui.click(home, "Ajustes"); ((android.widget.CheckBox) Ui.find(home, v -> v instanceof android.widget.CheckBox)).setChecked(true);
        ActivityController<PlayerActivity> controller = start(false, "movies:302"); ExoPlayer player = ready(controller.get());
        // pause() takes the first activity through onPause, where the position at 12 000 ms has to
        // be stored.
        player.seekTo(12_000); controller.pause();
        // A second activity for the same key is expected to start at that stored position.
        assertEquals(12_000, Ui.player(start(false, "movies:302").get()).getCurrentPosition(), 300);
        // The first controller is stopped and its state is saved; an activity rebuilt from that
        // bundle and the same intent must come back at 12 000 ms.
        Bundle state = new Bundle(); controller.stop().saveInstanceState(state);
        assertEquals(12_000, Ui.player(Robolectric.buildActivity(PlayerActivity.class, controller.getIntent()).setup(state).get()).getCurrentPosition(), 300);
        // MainActivity's own player, an androidx.media3 ExoPlayer unlike PlayerActivity's
        // exoplayer2 one, must also resume the movie from the stored position.
        Ui.click(home, "Filmes"); Ui.click(home, "Missão Litoral");
        assertEquals(12_000, ((androidx.media3.exoplayer.ExoPlayer) Ui.field(main, "player")).getCurrentPosition(), 300);
    }

    @Test public void playbackErrorShowsThePanelAndRetryHidesIt() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        // The descriptor is written by hand rather than through Backend.play, and its URL is
        // expected to fail to play.
        JSONObject media = new JSONObject().put("url", Stand.base() + "/movie/cliente/senha123/999.mp4").put("name", "Sumiu").put("key", "movies:999");
        PlayerActivity activity = start(media, false).get(); View root = Stand.root(activity);
        // Both checks are needed because the error text can be in the tree while hidden.
        Stand.until(() -> Ui.has(root, "Não foi possível reproduzir") && Ui.text(root, "Não foi possível reproduzir").isShown());
        // Retry must hide the message at once, before any new load finishes.
        Ui.click(root, "Tentar novamente"); assertFalse(Ui.text(root, "Não foi possível reproduzir").isShown());
    }
}
