/*
 * Plain data holders that Api fills and the rest of the app passes around. Item and Account can be
 * written to and read back from JSON using the same keys. Fields are public and mutable, and their
 * defaults keep every string non-null.
 */
package com.beldalio.prime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Models {
    /**
     * start and end are epoch milliseconds as set by epg, or 0 when the listing lacks them.
     */
    public final static class Program { public String title = "", description = ""; public long start = 0, end = 0; }
    public final static class Device {
        /**
         * activationUrl keeps this default when the panel sends none.
         */
        public String mac = "", key = "", activationUrl = "https://panel.example/ativar";
        public boolean active = false, blocked = false;
        public final List<String> playlistUrls = new ArrayList<>();
    }
    public final static class Catalog {
        public final List<Item> live = new ArrayList<>(), movies = new ArrayList<>(), series = new ArrayList<>();
        /**
         * Builds a new list in the order live, movies, series, so changing it leaves the catalog
         * lists untouched.
         */
        public List<Item> all() { List<Item> result = new ArrayList<>(live); result.addAll(movies); result.addAll(series); return result; }
    }
    public final static class Item {
        /**
         * Series entries from loadCatalog have an empty url and a set seriesId. Episodes also have
         * kind "series" but keep series false and carry a url.
         */
        public String id = "", name = "", group = "Outros", logo = "", url = "", kind = "live", seriesId = "", extension = "mp4";
        public boolean series = false; public int season = 0, episode = 0;
        public JSONObject toJson() throws Exception { return new JSONObject().put("id", id).put("name", name).put("group", group).put("logo", logo).put("url", url).put("kind", kind).put("seriesId", seriesId).put("extension", extension).put("series", series).put("season", season).put("episode", episode); }
        /**
         * Missing keys give "", 0 or false, except group, kind and extension, which fall back to
         * the same defaults as the fields.
         */
        public static Item fromJson(JSONObject object) { Item item = new Item(); item.id = object.optString("id"); item.name = object.optString("name"); item.group = object.optString("group", "Outros"); item.logo = object.optString("logo"); item.url = object.optString("url"); item.kind = object.optString("kind", "live"); item.seriesId = object.optString("seriesId"); item.extension = object.optString("extension", "mp4"); item.series = object.optBoolean("series"); item.season = object.optInt("season"); item.episode = object.optInt("episode"); return item; }
        @Override public String toString() { return name; }
    }
    public final static class Account {
        /**
         * An empty base marks a playlist-only account. expires holds exp_date in seconds as text,
         * or "" when there is no expiry.
         */
        public String name = "BeldaLio", base = "", username = "", password = "", playlistUrl = "", mac = "", expires = "";
        public JSONObject toJson() throws Exception { return new JSONObject().put("name", name).put("base", base).put("username", username).put("password", password).put("playlistUrl", playlistUrl).put("mac", mac).put("expires", expires); }
        /**
         * Reads the keys toJson writes; a missing name falls back to "BeldaLio" and any other
         * missing key to "".
         */
        public static Account fromJson(JSONObject object) { Account account = new Account(); account.name = object.optString("name", "BeldaLio"); account.base = object.optString("base"); account.username = object.optString("username"); account.password = object.optString("password"); account.playlistUrl = object.optString("playlistUrl"); account.mac = object.optString("mac"); account.expires = object.optString("expires"); return account; }
    }
    private Models() {}
}
