/*
 * Serves the player screens' requests for the logged-in account. Each request names media by key
 * or by kind and id, and find resolves it against the catalog plus any episodes fetched earlier.
 * play, playback and call then turn the match into descriptors, saved positions, favorite lists,
 * programme guides or series details. Positions and favorites go through MainActivity's static
 * helpers with this backend's preferences and account, so both paths share one stored state.
 * Episodes become findable only after a details call for their series, so playing an episode needs
 * that call first.
 */
package com.beldalio.prime;

import android.content.SharedPreferences;

import com.beldalio.prime.Models.Account;
import com.beldalio.prime.Models.Catalog;
import com.beldalio.prime.Models.Item;
import com.beldalio.prime.Models.Program;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in account's logic for the player screens, over Api, the account, its catalog and
 * MainActivity's preferences, so that every screen sees one state. MainActivity creates it on
 * login; key forms and preference names are MainActivity's.
 */
public final class Backend {
    /** A request the backend cannot serve; code tells the page or the player why. */
    public static final class Failure extends Exception {
        /**
         * Short reason such as not_found or unknown_call; the exception message holds the text to
         * show.
         */
        public final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    private final Api api;
    private final Account account;
    private final Catalog catalog;
    private final SharedPreferences prefs;
    /**
     * The set handed in by MainActivity; state reads it and favorite changes it, both through
     * MainActivity's helpers.
     */
    private final Set<String> favorites;
    /** Episodes that details returned, by item key, so that they can be played. */
    private final Map<String, Item> episodes = new ConcurrentHashMap<>();

    Backend(Api api, Account account, Catalog catalog, SharedPreferences prefs, Set<String> favorites) {
        this.api = api; this.account = account; this.catalog = catalog; this.prefs = prefs; this.favorites = favorites;
    }

    /** The item with the media's key, or with its kind and id when it has no key. */
    private Item find(JSONObject media, boolean playable) throws Failure {
        // optString gives an empty string for a missing field, so media without a key is matched
        // by kind and id.
        String key = media.optString("key"), kind = media.optString("kind"), id = media.optString("id");
        // Catalog items come before cached episodes, so a catalog item wins over an episode with
        // the same key.
        List<Item> items = catalog.all(); items.addAll(episodes.values());
        for (Item item : items) {
            // With playable set, items without a url are passed over, so a match with no stream
            // ends in not_found.
            if (playable && item.url.isEmpty()) continue;
            if (key.isEmpty() ? item.kind.equals(kind) && item.id.equals(id) : MainActivity.itemKey(item).equals(key)) return item;
        }
        throw new Failure("not_found", "Este conteúdo não está na sua lista.");
    }

    /**
     * Adds MainActivity's key so the page can send it back and find can match it directly.
     */
    private static JSONObject json(Item item) throws Exception { return item.toJson().put("key", MainActivity.itemKey(item)); }

    /** Turns the media's item into a playable descriptor, with the saved position while history is on. */
    public JSONObject play(JSONObject media) throws Exception {
        Item item = find(media, true);
        // live is true only for kind live; previewItem carries the item's full JSON for the
        // preview.
        return new JSONObject().put("url", item.url).put("name", item.name).put("live", item.kind.equals("live")).put("kind", item.kind).put("id", item.id)
            .put("key", MainActivity.itemKey(item)).put("position", MainActivity.savedPosition(prefs, account, item)).put("previewItem", json(item));
    }

    /** Saves the player's position as MainActivity does, under the same rule. */
    public void playback(JSONObject media, long position, long duration) throws Exception {
        MainActivity.storePosition(prefs, account, find(media, true), position);
    }

    /**
     * Dispatches the page's named requests; each case returns a JSONObject or JSONArray, and any
     * other name throws unknown_call.
     */
    public Object call(String method, JSONObject params) throws Exception {
        switch (method) {
            case "state": {
                JSONArray list = new JSONArray();
                for (Item item : MainActivity.favoriteItems(prefs, account, favorites)) list.put(json(item));
                // Reports one fixed profile, principal, whose favorites are the account's favorite
                // items as JSON.
                return new JSONObject().put("selected", "principal").put("byProfile", new JSONObject().put("principal", new JSONObject().put("favorites", list)));
            }
            case "epg": {
                JSONArray list = new JSONArray();
                // The channel is found by kind live and the id parameter without needing a url; an
                // unknown id throws not_found before Api is asked.
                for (Program program : api.epg(account, find(new JSONObject().put("kind", "live").put("id", params.optString("id")), false)))
                    list.put(new JSONObject().put("title", program.title).put("description", program.description).put("start", program.start).put("end", program.end));
                return list;
            }
            case "details": {
                Item item = find(params, false);
                JSONObject details = json(item);
                if (item.series) {
                    JSONArray list = new JSONArray();
                    // Caches each episode under its key so a later play or playback with that key
                    // can find it.
                    for (Item episode : api.episodes(account, item)) { episodes.put(MainActivity.itemKey(episode), episode); list.put(json(episode)); }
                    details.put("episodes", list);
                }
                return details;
            }
            case "favorite":
                // The item is rebuilt from params.item rather than looked up, and the reply
                // carries toggleFavorite's result under favorite.
                return new JSONObject().put("favorite", MainActivity.toggleFavorite(prefs, account, favorites, Item.fromJson(params.getJSONObject("item"))));
            default:
                throw new Failure("unknown_call", "Operação desconhecida: " + method);
        }
    }
}
