/*
 * Tests VideoHost inside a plain Activity whose content is a FrameLayout holding a WebView. attach
 * adds a SurfaceView next to the WebView and registers the "NativeVideo" JavaScript interface,
 * which the tests call directly as the page would. State changes come back as JavaScript evaluated
 * in the WebView, so event() polls the last evaluated script, while state() reads the JSON the
 * interface returns.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** VideoHost attached by a WebView host, the page calling NativeVideo, after a provider login. */
@RunWith(RobolectricTestRunner.class)
public class VideoHostTest {
    private ActivityController<Activity> host;
    private WebView web;
    private SurfaceView surface;
    private VideoHost.Js video;

    /**
     * Runs before each test, so every test starts logged in with a freshly attached host.
     */
    @Before public void attach() throws Exception {
        Stand.login("1234", "cliente", "senha123");
        host = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout frame = new FrameLayout(host.get()); web = new WebView(host.get()); frame.addView(web); host.get().setContentView(frame);
        VideoHost.attach(host.get(), web);
        // attach is expected to insert the SurfaceView at index 0, ahead of the WebView.
        surface = (SurfaceView) frame.getChildAt(0);
        video = (VideoHost.Js) shadowOf(web).getJavascriptInterface("NativeVideo");
    }

    /**
     * Matches the compact JSON form "state":"x" inside the last evaluated script.
     */
    private void event(String state) throws Exception { Stand.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"state\":\"" + state + "\"")); }
    private JSONObject state() throws Exception { return new JSONObject(video.state()); }

    @Test public void pagePlaysResolvedMediaOnTheSurfaceAndControlsIt() throws Exception {
        // History is enabled so that the backend keeps the position checked near the end.
        host.get().getSharedPreferences("beldalio_native", Context.MODE_PRIVATE).edit().putBoolean("history_enabled", true).commit();
        assertTrue(video.ready());
        // play resolves kind and id through the backend and reports loading; playing is awaited
        // only after rect sets the surface's bounds.
        video.play("{\"kind\":\"movies\",\"id\":\"301\"}"); event("loading");
        // rect(10, 20, 320, 180) becomes margins and size on the surface: left margin 10, width
        // 320.
        video.rect(10, 20, 320, 180); event("playing");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(View.VISIBLE, surface.getVisibility()); assertEquals(10, params.leftMargin); assertEquals(320, params.width);
        // The stub clip is 30 000 ms long.
        Stand.until(() -> state().getLong("dur") == 30_000);
        video.seek(8_000); Stand.until(() -> state().getLong("pos") >= 8_000);
        video.setPlaying(false); Stand.until(() -> !state().getBoolean("playing"));
        // Pausing must store the position, so Backend.play for the same key reports at least 8
        // 000.
        Stand.until(() -> AppRuntime.backend.play(new JSONObject().put("key", "movies:301")).getLong("position") >= 8_000);
        video.stop(); Stand.until(() -> surface.getVisibility() == View.GONE);
    }

    @Test public void unknownItemsAndNoBackendSendErrorsAndPauseStops() throws Exception {
        // An unknown id reaches the page as an error event carrying the backend code "not_found".
        video.play("{\"kind\":\"live\",\"id\":\"999\"}"); event("error");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"code\":\"not_found\""));
        video.play("{\"kind\":\"live\",\"id\":\"101\"}"); event("loading");
        // Pausing the host activity stops playback: the surface hides and the reported duration
        // resets to 0.
        host.pause(); assertEquals(View.GONE, surface.getVisibility()); assertEquals(0, state().getLong("dur"));
        // Without a backend, play fails with the sign-in-again message instead.
        AppRuntime.backend = null;
        video.play("{\"kind\":\"live\",\"id\":\"101\"}"); event("error");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Entre novamente para continuar."));
        // destroy must remove exactly the one lifecycle callback that attach registered on the
        // application.
        int registered = callbacks(); host.stop().destroy(); assertEquals(registered - 1, callbacks());
    }

    /**
     * Reads the Application's private callback list, because the public API gives no count.
     */
    private int callbacks() { return ((java.util.List<?>) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks")).size(); }
}
