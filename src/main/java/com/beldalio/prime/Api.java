/*
 * Fetches IPTV content from two kinds of sources over HTTP and turns it into model objects. A
 * panel service resolves either a provider code or a device MAC into an Account. Accounts with a
 * base server then use the player_api.php endpoints for validation, categories, streams, series
 * episodes and the short EPG. Accounts with only a playlist URL are parsed as M3U instead. Every
 * request goes through connect, which follows redirects by hand; json or m3u then reads the body
 * under a size cap. The only mutable state is panelBase, which every panel call reads when it
 * builds its URL.
 */
package com.beldalio.prime;

import android.net.Uri;
import android.util.Base64;

import com.beldalio.prime.Models.Account;
import com.beldalio.prime.Models.Catalog;
import com.beldalio.prime.Models.Device;
import com.beldalio.prime.Models.Item;
import com.beldalio.prime.Models.Program;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Api {
    /**
     * Root of the panel API; each panel call appends a path that begins with a slash.
     */
    private String panelBase = "https://panel.example";

    /**
     * Removes every trailing slash so the appended paths never produce a double slash; a value
     * ending in two slashes loses both.
     */
    public void setPanelBase(String value) { panelBase = value.replaceAll("/+$", ""); }
    public JSONObject football() throws Exception { return object(panelBase + "/api/native/football", null); }
    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Returns "" for a missing key or JSON null rather than the text "null"; any other value gives
     * its string form, so a numeric id 42 becomes "42".
     */
    private static String text(JSONObject object, String key) { Object value = object.opt(key); return value == null || value == JSONObject.NULL ? "" : String.valueOf(value); }
    /**
     * Accepts Boolean true, the number or string 1, or "true" in any case; everything else,
     * including null, counts as false.
     */
    private static boolean yes(Object value) { return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)); }

    /**
     * Returns an open connection only on status 200, sending body as a JSON POST when it is
     * non-null and a GET otherwise; the caller must read the connection and disconnect it.
     */
    private HttpURLConnection connect(String rawUrl, JSONObject body) throws Exception {
        String current = rawUrl;
        // Follows redirects by hand for at most six hops, so each hop repeats the http/https
        // scheme check; a seventh redirect leaves the loop with an error.
        for (int redirect = 0; redirect < 6; redirect++) {
            URL url = new URL(current);
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) throw new Exception("Endereço do provedor inválido.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(30_000);
            // Automatic following is switched off so that the loop itself sees every 3xx response.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "BeldaLio-Android/3.0");
            connection.setRequestProperty("Accept", "application/json, audio/x-mpegurl, */*");
            // The payload is written again on every hop, so a redirected POST stays a POST
            // carrying the same body.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            // A relative Location is resolved against the current URL. A 3xx response without
            // Location falls through to the error below.
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) { current = new URL(url, connection.getHeaderField("Location")).toString(); connection.disconnect(); continue; }
            // Status 401 and 403 get a credentials message; any other status that is not 200 gets
            // a generic message that includes the code.
            if (status != 200) { connection.disconnect(); throw new Exception(status == 401 || status == 403 ? "O provedor recusou o acesso. Confira usuário e senha." : "O servidor não respondeu corretamente (" + status + ").") ; }
            return connection;
        }
        throw new Exception("O provedor redirecionou muitas vezes.");
    }

    /**
     * Buffers the whole body, then parses it as a JSONArray if it starts with "[" and as a
     * JSONObject otherwise; the connection is disconnected in every case.
     */
    private Object json(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = connect(url, body);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32_768]; int total = 0, count;
            // The check runs before each chunk is written, so once more than 128 MiB (134,217,728
            // bytes) have arrived the oversized chunk is never buffered.
            while ((count = input.read(buffer)) != -1) { total += count; if (total > 128 * 1024 * 1024) throw new Exception("O catálogo retornado é muito grande."); output.write(buffer, 0, count); }
            String raw = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            // trim() does not remove U+FEFF, so a leading byte-order mark is cut off separately.
            if (raw.startsWith("\uFEFF")) raw = raw.substring(1);
            // Any parser error is replaced by a single user-facing message, and the parser's
            // detail is dropped.
            try { return raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw); }
            catch (Exception error) { throw new Exception("O provedor retornou dados inválidos."); }
        } finally { connection.disconnect(); }
    }
    /**
     * Same as json, but a top-level array is rejected.
     */
    private JSONObject object(String url, JSONObject body) throws Exception { Object value = json(url, body); if (!(value instanceof JSONObject)) throw new Exception("Resposta inesperada do servidor."); return (JSONObject) value; }

    /**
     * Credentials and action are URL-encoded, but extra is appended raw, so callers must start it
     * with "&" and encode its values. For example, action get_live_streams gives
     * player_api.php?username=u&password=p&action=get_live_streams.
     */
    private String xtreamUrl(Account account, String action, String extra) throws Exception { return account.base.replaceAll("/+$", "") + "/player_api.php?username=" + encode(account.username) + "&password=" + encode(account.password) + (action == null ? "" : "&action=" + encode(action)) + (extra == null ? "" : extra); }
    /**
     * Catalog actions must return a JSON array; an object response is rejected.
     */
    private JSONArray rows(Account account, String action) throws Exception { Object value = json(xtreamUrl(account, action, null), null); if (!(value instanceof JSONArray)) throw new Exception("O catálogo Xtream retornou um formato inválido."); return (JSONArray) value; }
    /**
     * Without an action the endpoint returns the profile. It passes only when auth is truthy,
     * status is "Active" in any case, and exp_date is zero, missing or still in the future. On
     * success, account.expires is set as a side effect.
     */
    private void validate(Account account) throws Exception {
        JSONObject profile = object(xtreamUrl(account, null, null), null); JSONObject user = profile.optJSONObject("user_info");
        if (user == null || !yes(user.opt("auth"))) throw new Exception("Usuário ou senha inválidos no provedor.");
        if (!"Active".equalsIgnoreCase(text(user, "status"))) throw new Exception("Seu acesso está vencido ou bloqueado no provedor.");
        // exp_date is read as seconds and multiplied by 1000 to compare with currentTimeMillis;
        // for example, 1,700 becomes 1,700,000 ms. A zero or missing value means no expiry and
        // stores "".
        long expires = user.optLong("exp_date", 0); if (expires > 0 && expires * 1000 < System.currentTimeMillis()) throw new Exception("Seu acesso está vencido. Fale com seu provedor."); account.expires = expires > 0 ? String.valueOf(expires) : "";
    }
    /**
     * The code and username are trimmed, but the password is used exactly as typed and only has to
     * be non-empty.
     */
    public Account providerLogin(String code, String username, String password) throws Exception {
        if (code.trim().isEmpty() || username.trim().isEmpty() || password.isEmpty()) throw new Exception("Informe provedor, usuário e senha.");
        JSONObject response = object(panelBase + "/api/native/provider?code=" + encode(code.trim()), null); JSONObject provider = response.optJSONObject("provider");
        if (!yes(response.opt("success")) || provider == null) throw new Exception(response.optString("message", "Provedor não encontrado.")); Account account = new Account(); account.name = provider.optString("name", "BeldaLio"); account.base = text(provider, "server_url").replaceAll("/+$", ""); if (!account.base.matches("(?i)^https?://.+")) throw new Exception("DNS do provedor inválido."); account.username = username.trim(); account.password = password; validate(account); return account;
    }
    public Device deviceInfo(String mac) throws Exception {
        // Each field is read first from a "data" object when there is one, falling back to the top
        // level. activationUrl keeps Device's default if neither level supplies one. A device is
        // active only when it is neither blocked nor waiting for activation.
        JSONObject raw = object(panelBase + "/api/playlist_information", new JSONObject().put("mac_address", mac).put("app_type", "android").put("version", "3.0.0")); JSONObject primary = raw.optJSONObject("data"); JSONObject source = primary == null ? raw : primary; Device device = new Device(); device.mac = mac; device.key = source.optString("device_key", raw.optString("device_key", "")); device.activationUrl = source.optString("activation_url", raw.optString("activation_url", device.activationUrl)); device.blocked = yes(source.opt("device_blocked")); device.active = !device.blocked && !yes(source.opt("waiting_activation"));
        // Playlists come from data.urls, then data.playlists, then the top-level playlists.
        // Entries may be objects with "url" or plain strings, and only http/https entries are
        // kept, in their original order.
        JSONArray urls = source.optJSONArray("urls"); if (urls == null) urls = source.optJSONArray("playlists"); if (urls == null) urls = raw.optJSONArray("playlists"); if (urls != null) for (int i = 0; i < urls.length(); i++) { Object item = urls.opt(i); String url = item instanceof JSONObject ? ((JSONObject) item).optString("url", "") : String.valueOf(item); if (url.startsWith("http://") || url.startsWith("https://")) device.playlistUrls.add(url); } return device;
    }
    public Account deviceLogin(String mac) throws Exception {
        // Only the first playlist is used. If it is a get.php link with username and password
        // parameters, the base is the path minus its last 8 characters ("/get.php"), so path
        // /x/get.php gives base host/x, and the credentials are then validated. Otherwise base
        // stays empty and loadCatalog treats the account as plain M3U.
        Device device = deviceInfo(mac); if (!device.active) throw new Exception("Aparelho vencido ou bloqueado. Informe MAC e chave ao seu revendedor."); if (device.playlistUrls.isEmpty()) throw new Exception("Nenhuma lista encontrada. Adicione sua lista usando o MAC e a chave deste aparelho."); Account account = new Account(); account.mac = mac; account.name = "Meu aparelho"; account.playlistUrl = device.playlistUrls.get(0); Uri parsed = Uri.parse(account.playlistUrl); String username = parsed.getQueryParameter("username"), password = parsed.getQueryParameter("password"); if (username != null && password != null && parsed.getPath() != null && parsed.getPath().endsWith("/get.php")) { account.base = parsed.getScheme() + "://" + parsed.getEncodedAuthority() + parsed.getPath().substring(0, parsed.getPath().length() - 8); account.username = username; account.password = password; validate(account); } return account;
    }
    private static String hashId(String value) throws Exception {
        // Keeps the first 12 digest bytes as 24 lowercase hex characters, so the same URL always
        // gets the same id; masking with 255 stops negative bytes from sign-extending.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder output = new StringBuilder(); for (int i = 0; i < 12; i++) output.append(String.format("%02x", digest[i] & 255)); return output.toString();
    }
    /**
     * id must be all digits, and an extension that is not 1 to 8 alphanumerics becomes mp4. For
     * example, kind movie, id 15 and extension mkv give base/movie/user/pass/15.mkv with the
     * credentials encoded.
     */
    private String stream(Account account, String kind, String id, String extension) throws Exception { if (!id.matches("[0-9]+")) throw new Exception("Identificador de conteúdo inválido."); String safeExtension = extension.matches("[A-Za-z0-9]{1,8}") ? extension : "mp4"; return account.base + "/" + kind + "/" + encode(account.username) + "/" + encode(account.password) + "/" + id + "." + safeExtension; }
    public Catalog loadCatalog(Account account) throws Exception {
        // An empty base marks a playlist-only account, which goes to M3U parsing. Otherwise three
        // passes fill the live, movies and series lists.
        if (account.base.isEmpty()) return m3u(account.playlistUrl); Catalog catalog = new Catalog();
        // Each row holds the catalog kind, its category action and its stream-list action.
        String[][] definitions = {{"live", "get_live_categories", "get_live_streams"}, {"movies", "get_vod_categories", "get_vod_streams"}, {"series", "get_series_categories", "get_series"}};
        for (String[] definition : definitions) {
            // Maps category_id to category_name; a row without a name maps to "Outros", and a
            // repeated id keeps the later name.
            Map<String, String> groups = new HashMap<>(); JSONArray categories = rows(account, definition[1]); for (int i = 0; i < categories.length(); i++) { JSONObject row = categories.optJSONObject(i); if (row != null) groups.put(text(row, "category_id"), row.optString("category_name", "Outros")); }
            JSONArray streams = rows(account, definition[2]); List<Item> target = definition[0].equals("live") ? catalog.live : definition[0].equals("movies") ? catalog.movies : catalog.series;
            // Rows without a numeric id are skipped, and an unknown category becomes "Outros".
            // Series get only seriesId, for episodes() to use later. Live URLs are always m3u8,
            // movies use container_extension, and the kind "movies" maps to the path segment
            // "movie".
            for (int i = 0; i < streams.length(); i++) { JSONObject row = streams.optJSONObject(i); if (row == null) continue; String id = text(row, definition[0].equals("series") ? "series_id" : "stream_id"); if (!id.matches("[0-9]+")) continue; Item item = new Item(); item.id = id; item.name = row.optString("name", "Sem título"); item.group = groups.containsKey(text(row, "category_id")) ? groups.get(text(row, "category_id")) : "Outros"; item.logo = row.optString("stream_icon", row.optString("cover", "")); item.kind = definition[0]; item.series = item.kind.equals("series"); item.extension = row.optString("container_extension", "mp4"); if (item.series) item.seriesId = id; else item.url = stream(account, item.kind.equals("movies") ? "movie" : "live", id, item.kind.equals("live") ? "m3u8" : item.extension); target.add(item); }
        }
        return catalog;
    }
    public List<Item> episodes(Account account, Item series) throws Exception {
        // episodes is an object keyed by season. season falls back to the numeric key, or 0 if the
        // key is not a number; episode_num and the default title fall back to the position i+1.
        // Every episode inherits the series logo.
        JSONObject info = object(xtreamUrl(account, "get_series_info", "&series_id=" + encode(series.seriesId)), null); JSONObject groups = info.optJSONObject("episodes"); List<Item> result = new ArrayList<>(); if (groups != null) { Iterator<String> seasonKeys = groups.keys(); while (seasonKeys.hasNext()) { String key = seasonKeys.next(); JSONArray episodes = groups.optJSONArray(key); if (episodes == null) continue; for (int i = 0; i < episodes.length(); i++) { JSONObject row = episodes.optJSONObject(i); if (row == null) continue; String id = text(row, "id"); if (!id.matches("[0-9]+")) continue; Item item = new Item(); item.id = id; item.name = row.optString("title", "Episódio " + row.optInt("episode_num", i + 1)); item.kind = "series"; item.logo = series.logo; item.season = row.optInt("season", parseInt(key)); item.episode = row.optInt("episode_num", i + 1); item.group = "Temporada " + item.season; item.extension = row.optString("container_extension", "mp4"); item.url = stream(account, "series", id, item.extension); result.add(item); } } }
        // Sorting by season, then episode, makes the order independent of key order; an empty
        // result throws instead of returning.
        Collections.sort(result, Comparator.comparingInt((Item item) -> item.season).thenComparingInt(item -> item.episode)); if (result.isEmpty()) throw new Exception("O provedor não retornou episódios para esta série."); return result;
    }
    /**
     * Any unparsable text yields 0, which episodes uses as the season.
     */
    private static int parseInt(String value) { try { return Integer.parseInt(value); } catch (Exception error) { return 0; } }
    /**
     * Input that is not valid base64 is returned unchanged.
     */
    private static String decodeBase64(String value) { try { return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (Exception error) { return value; } }
    public List<Program> epg(Account account, Item channel) throws Exception {
        // Returns an empty list for playlist-only accounts and non-live items; otherwise up to 12
        // listings are requested.
        List<Program> result = new ArrayList<>(); if (account.base.isEmpty() || !channel.kind.equals("live")) return result; JSONObject response = object(xtreamUrl(account, "get_short_epg", "&stream_id=" + encode(channel.id) + "&limit=12"), null); JSONArray rows = response.optJSONArray("epg_listings"); if (rows == null) return result;
        // Timestamps are converted from seconds to ms. The end uses stop_timestamp first, then
        // end_timestamp, then 0.
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null) continue; Program item = new Program(); item.title = decodeBase64(row.optString("title", "")); item.description = decodeBase64(row.optString("description", "")); item.start = row.optLong("start_timestamp", 0) * 1000L; item.end = row.optLong("stop_timestamp", row.optLong("end_timestamp", 0)) * 1000L; result.add(item); }
        return result;
    }
    /**
     * Each #EXTINF line opens an item, and the next line that is not a comment supplies its URL,
     * resolved against the playlist URL; http/https is the only scheme kept and the URL's hash
     * becomes the id. An item is series if the URL contains /series/ or the name has an SxxEyy tag
     * (for example "Show S01E02"). It is movies if the URL contains /movie/ or ends in mp4, mkv or
     * avi before any query. Everything else is live.
     */
    private Catalog m3u(String url) throws Exception {
        // The pattern captures key="value" pairs from an #EXTINF line.
        HttpURLConnection connection = connect(url, null); Catalog catalog = new Catalog(); Pattern attributes = Pattern.compile("([\\w-]+)=\"([^\"]*)\""); long read = 0; boolean header = false; Item pending = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit counts characters, not bytes, and excludes line terminators. A
                // byte-order mark is removed wherever it appears in the line.
                read += line.length(); if (read > 128L * 1024 * 1024) throw new Exception("A lista excede o limite de leitura."); line = line.replace("\uFEFF", "").trim(); if (line.isEmpty()) continue;
                // The first non-empty line must be the M3U header.
                if (!header) { if (!line.startsWith("#EXTM3U")) throw new Exception("O endereço não retornou uma lista M3U."); header = true; }
                // A new #EXTINF line replaces any pending item that never got a URL. The name is
                // the text after the last comma, and only group-title and tvg-logo are read from
                // the attributes.
                if (line.startsWith("#EXTINF:")) { pending = new Item(); Matcher match = attributes.matcher(line); while (match.find()) { if (match.group(1).equals("group-title")) pending.group = match.group(2); if (match.group(1).equals("tvg-logo")) pending.logo = match.group(2); } int comma = line.lastIndexOf(','); pending.name = comma >= 0 ? line.substring(comma + 1).trim() : "Sem título"; }
                else if (pending == null || line.startsWith("#")) continue;
                else { try { pending.url = new URL(new URL(url), line).toString(); } catch (Exception error) { pending = null; continue; } if (!pending.url.matches("(?i)^https?://.*")) { pending = null; continue; } pending.id = hashId(pending.url); pending.kind = pending.url.contains("/series/") || pending.name.matches("(?i).*S[0-9]{1,2}\\s*E[0-9]{1,3}.*") ? "series" : pending.url.contains("/movie/") || pending.url.matches("(?i).*\\.(mp4|mkv|avi)(\\?.*)?$") ? "movies" : "live"; (pending.kind.equals("live") ? catalog.live : pending.kind.equals("movies") ? catalog.movies : catalog.series).add(pending); pending = null; }
            }
        } finally { connection.disconnect(); }
        return catalog;
    }
}
