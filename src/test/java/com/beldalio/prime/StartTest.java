/*
 * Covers start-up without the stub server or a login. The launcher intent must open MainActivity's
 * login form with the brand logo. A PlayerActivity given only a "media" extra must load that URL,
 * and the controls shown by a tap must hide after ControlVisibility.TIMEOUT.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensLoginWithBrandLogo() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.findViewById(android.R.id.content);
        assertTrue(Ui.has(root, "Entrar no player"));
        // The logo is found by its "BeldaLio" content description and matched to
        // R.drawable.brand_logo through the resource id its drawable was created from.
        ImageView logo = (ImageView) Ui.find(root, v -> v instanceof ImageView && "BeldaLio".contentEquals(String.valueOf(v.getContentDescription())));
        assertEquals(R.drawable.brand_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test public void playerStartsOnTheMediaUrlAndControlsHideAfterTheCountdown() throws Exception {
        String url = "http://127.0.0.1:9/movie/a/b/1.mp4";
        // A bare descriptor with no key or queue: just url, name and live false.
        Intent intent = new Intent().putExtra("media", new JSONObject().put("url", url).put("name", "Filme de teste").put("live", false).toString());
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        assertTrue(Ui.has(root, "Filme de teste"));
        // The URL must reach the player unchanged as the current item's uri.
        assertEquals(url, Ui.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        View overlay = Ui.described(root, "Controles do vídeo");
        assertFalse(overlay.isShown());
        // A tap on the video surface reveals the overlay.
        Ui.find(root, v -> v instanceof android.view.SurfaceView).performClick();
        assertTrue(overlay.isShown());
        // Idling the looper 500 ms past TIMEOUT runs the hide in virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ControlVisibility.TIMEOUT + 500));
        assertFalse(overlay.isShown());
    }
}
