/*
 * Checks two rule sets without the stub server. ControlVisibility's countdown is driven with
 * explicit timestamps, so no clock or looper is involved. Backend is built over a hand-made
 * Catalog and the app's "beldalio_native" preferences, covering its refusal codes and when
 * playback positions are kept.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldalio.prime.Models.Account;
import com.beldalio.prime.Models.Catalog;
import com.beldalio.prime.Models.Item;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The auto-hide rules of the player's controls and the Backend's rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void controlsHideWhenTheCountdownRunsOutUnlessHeld() {
        // Every call takes a time in ms; the traces show the controls hide once the time reaches
        // the last start plus TIMEOUT.
        ControlVisibility controls = new ControlVisibility(); long t = ControlVisibility.TIMEOUT;
        assertFalse(controls.visible());
        // touch on hidden controls shows them, and at t - 1 the countdown has not run out.
        controls.touch(0); controls.expire(t - 1); assertTrue(controls.visible());
        // interact at t - 1 restarts the countdown, so t + 100 is still visible and 2t - 1,
        // exactly t after the restart, hides.
        controls.interact(t - 1); controls.expire(t + 100); assertTrue(controls.visible());
        controls.expire(2 * t - 1); assertFalse(controls.visible());
        // interact on hidden controls does not show them.
        controls.interact(0); assertFalse(controls.visible());
        // While held, expiry is ignored even at 10t; release at 10t restarts the countdown, hiding
        // at 11t but not at 11t - 1.
        controls.reveal(0); controls.hold(); controls.expire(10 * t); assertTrue(controls.visible());
        controls.release(10 * t); controls.expire(11 * t - 1); assertTrue(controls.visible()); controls.expire(11 * t); assertFalse(controls.visible());
        // Holds are counted: after two holds and one release the controls stay up, and only the
        // second release starts the countdown.
        controls.reveal(0); controls.hold(); controls.hold(); controls.release(0); controls.expire(10 * t); assertTrue(controls.visible());
        controls.release(10 * t); controls.expire(11 * t - 1); assertTrue(controls.visible()); controls.expire(11 * t); assertFalse(controls.visible());
        // touch toggles, so a second touch hides again; dismiss hides at once without waiting.
        controls.touch(0); controls.touch(1); assertFalse(controls.visible());
        controls.reveal(0); controls.dismiss(); assertFalse(controls.visible());
    }

    /**
     * Builds a catalog entry whose name and url are derived from kind and id.
     */
    private static Item item(String kind, String id) { Item item = new Item(); item.kind = kind; item.id = id; item.name = kind + id; item.url = "http://127.0.0.1:9/" + id; return item; }

    @Test public void backendRefusesUnknownItemsAndCallsAndKeepsPositionsOnlyUnderTheHistoryRule() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("beldalio_native", Context.MODE_PRIVATE);
        Catalog catalog = new Catalog(); catalog.live.add(item("live", "1")); catalog.movies.add(item("movies", "2"));
        Backend backend = new Backend(new Api(), new Account(), catalog, prefs, new HashSet<>());
        // Id 1 exists only as a live item, so asking for it under movies gives "not_found"; lookup
        // uses kind and id together.
        try { backend.play(new JSONObject().put("kind", "movies").put("id", "1")); fail(); } catch (Backend.Failure failure) { assertEquals("not_found", failure.code); }
        // A call name Backend does not know fails with "unknown_call".
        try { backend.call("profiles", new JSONObject()); fail(); } catch (Backend.Failure failure) { assertEquals("unknown_call", failure.code); }
        // play accepts either kind and id or a "kind:id" key, and fills in key and the live flag.
        JSONObject movie = backend.play(new JSONObject().put("kind", "movies").put("id", "2")), live = backend.play(new JSONObject().put("key", "live:1"));
        assertEquals("movies:2", movie.getString("key")); assertTrue(live.getBoolean("live"));
        // With "history_enabled" unset, reporting 5 000 of 30 000 ms leaves the resume position at
        // 0.
        backend.playback(movie, 5_000, 30_000);
        assertEquals(0, backend.play(movie).getLong("position"));
        prefs.edit().putBoolean("history_enabled", true).commit();
        // Once history is enabled the movie keeps 5 000 ms, while the live channel, reported with
        // duration 0, keeps 0 and writes no preference ending in its key.
        backend.playback(movie, 5_000, 30_000); backend.playback(live, 5_000, 0);
        assertEquals(5_000, backend.play(movie).getLong("position")); assertEquals(0, backend.play(live).getLong("position"));
        assertFalse(prefs.getAll().keySet().stream().anyMatch(key -> key.endsWith(":live:1")));
        prefs.edit().putBoolean("history_enabled", false).commit();
        // Turning history off again hides the stored 5 000 ms even though it was written.
        assertEquals(0, backend.play(movie).getLong("position"));
    }
}
