/*
 * Runs Api against a local HTTP server on a free port, whose handler answers each path from the
 * answers map each test fills, so every case is a fixed status, body and optional Location header.
 * Each test points the panel base or an account base at that server, calls one Api method and
 * compares the result, or the thrown message through fails, with the exact text the app shows. One
 * test instead loads Stand's playlist and checks its counts.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldalio.prime.Models.Account;
import com.beldalio.prime.Models.Catalog;
import com.beldalio.prime.Models.Device;
import com.beldalio.prime.Models.Item;
import com.beldalio.prime.Models.Program;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules in Api that the login, catalog, series and preview jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private HttpServer server;
    private String base;
    /** Path to {status, body, Location}; a path missing here answers 404. */
    private final Map<String, String[]> answers = new HashMap<>();
    /**
     * One Api per test instance; start repoints its panel base at the new server before each test.
     */
    private final Api api = new Api();

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new String[]{"404", ""});
            if (answer.length > 2) exchange.getResponseHeaders().add("Location", answer[2]);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, used for empty answers such as 204
            // and redirects; otherwise the exact byte length is declared.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        api.setPanelBase(base + "/");
    }

    @After public void stop() { server.stop(0); }

    private void answer(String path, String status, String body, String... location) {
        // Only the first location argument is kept, as the third element.
        String[] value = location.length == 0 ? new String[]{status, body} : new String[]{status, body, location[0]}; answers.put(path, value);
    }

    private static void fails(String message, Callable<?> call) {
        // Passes only when the call throws an Exception with exactly this message; fail throws an
        // AssertionError, which is not an Exception, so a call that returns normally fails the
        // test.
        try { call.call(); fail("expected: " + message); } catch (Exception error) { assertEquals(message, error.getMessage()); }
    }

    /**
     * Each test's requests land under its own path prefix on the server.
     */
    private Account account(String path) { Account account = new Account(); account.base = base + path; account.username = "u"; account.password = "p"; return account; }

    @Test public void redirectsAreFollowedUpToTheLimitAndEachHopsSchemeChecked() throws Exception {
        // Builds a chain where /rN redirects to /r(N-1) and /r0 answers 200; starting at r5 takes
        // five hops and succeeds, starting at r6 takes six and must fail, so the limit is five.
        for (int hop = 1; hop <= 6; hop++) answer("/r" + hop + "/api/native/football", "302", "", "/r" + (hop - 1) + "/api/native/football");
        answer("/r0/api/native/football", "200", "{\"configured\":true}");
        api.setPanelBase(base + "/r5");
        assertTrue(api.football().getBoolean("configured"));
        api.setPanelBase(base + "/r6");
        fails("O provedor redirecionou muitas vezes.", api::football);
        // A redirect to a non-HTTP scheme is refused with the invalid address message instead of
        // being followed.
        answer("/ftp/api/native/football", "301", "", "ftp://127.0.0.1/x");
        api.setPanelBase(base + "/ftp");
        fails("Endereço do provedor inválido.", api::football);
    }

    @Test public void statusCodesAndBodiesGiveTheirMessages() throws Exception {
        // Each case is status, body, expected message: 401 and 403 share the access message, 204
        // and 500 name their status, and a non-JSON body and a JSON array each have their own.
        String[][] cases = {{"401", "{}", "O provedor recusou o acesso. Confira usuário e senha."}, {"403", "{}", "O provedor recusou o acesso. Confira usuário e senha."},
            {"204", "", "O servidor não respondeu corretamente (204)."}, {"500", "{}", "O servidor não respondeu corretamente (500)."},
            {"200", "<html>erro</html>", "O provedor retornou dados inválidos."}, {"200", "[1]", "Resposta inesperada do servidor."}};
        for (String[] c : cases) { answer("/api/native/football", c[0], c[1]); fails(c[2], api::football); }
        // A leading byte order mark and whitespace before the JSON are accepted.
        answer("/api/native/football", "200", "\uFEFF {\"configured\":true}");
        assertTrue(api.football().getBoolean("configured"));
    }

    @Test public void m3uNeedsItsHeaderResolvesRelativeUrlsAndTellsKinds() throws Exception {
        // Clears base so the account loads only from playlistUrl, which points at this server.
        Account account = account(""); account.base = ""; account.playlistUrl = base + "/list/get.php?username=u&password=p";
        // Without the #EXTM3U header the list is refused even though its entries look valid.
        answer("/list/get.php", "200", "\n#EXTINF:-1,Canal\nhttp://x/1.ts\n");
        fails("O endereço não retornou uma lista M3U.", () -> api.loadCatalog(account));
        // Mixes a relative url, two video files, an S01 E02 name, an entry with no url line, and
        // ftp and rtmp urls, so the counts below show which entries are kept and how they are
        // sorted.
        answer("/list/get.php", "200", "\uFEFF#EXTM3U\n#EXTINF:-1 tvg-logo=\"l.png\" group-title=\"Notícias\",Canal, Um\nstream/1.ts\n#EXTINF:-1,Filme\nhttp://x/movie/u/p/2.mkv\n"
            + "#EXTINF:-1,Outro filme\nhttp://x/v/3.mp4?t=1\n#EXTINF:-1,Show S01 E02\nhttp://x/4.ts\n#EXTINF:-1,Perdido\n#EXTINF:-1,FTP\nftp://x/5.ts\n#EXTINF:-1,RTMP\nrtmp://x/6\n");
        Catalog catalog = api.loadCatalog(account);
        assertEquals(1, catalog.live.size()); assertEquals(2, catalog.movies.size()); assertEquals(1, catalog.series.size());
        Item channel = catalog.live.get(0);
        // The name is the text after the last comma, trimmed; logo and group come from the tag
        // attributes.
        assertEquals(" Um", " " + channel.name); assertEquals("Notícias", channel.group); assertEquals("l.png", channel.logo);
        // The relative path resolves against the playlist's directory, and the id is 24 lowercase
        // hex characters because M3U entries carry none.
        assertEquals(base + "/list/stream/1.ts", channel.url); assertTrue(channel.id.matches("[0-9a-f]{24}"));
        // A channel from an M3U account gets an empty guide rather than an error.
        assertTrue(api.epg(account, channel).isEmpty());
    }

    @Test public void m3uAccountLoadsTheStandInsPlaylist() throws Exception {
        // Uses Stand's server and playlist instead of this test's answers.
        Account account = new Account(); account.playlistUrl = Stand.base() + "/get.php?username=cliente&password=senha123&type=m3u_plus";
        Catalog catalog = api.loadCatalog(account);
        assertEquals(125, catalog.live.size()); assertEquals(3, catalog.movies.size()); assertEquals(9, catalog.series.size());
        assertEquals("Esportes", catalog.live.get(0).group);
    }

    @Test public void deviceInfoReadsDataFirstThenTheTopLevel() throws Exception {
        // device_key appears both at the top level and under data, and data's value must win;
        // activation_url exists only at the top level and is still read. Playlists mix objects
        // with url and plain strings, and the ftp entry is dropped.
        answer("/api/playlist_information", "200", "{\"device_key\":\"top\",\"activation_url\":\"http://a/ativar\",\"playlists\":[{\"url\":\"http://p/get.php?username=a&password=b\"},\"ftp://x\",\"https://q/l.m3u\"],"
            + "\"data\":{\"device_key\":\"123456\",\"device_blocked\":\"0\",\"waiting_activation\":false}}");
        Device device = api.deviceInfo("02:00:00:00:00:01");
        assertEquals("123456", device.key); assertEquals("http://a/ativar", device.activationUrl); assertTrue(device.active);
        assertEquals(List.of("http://p/get.php?username=a&password=b", "https://q/l.m3u"), device.playlistUrls);
        // Second shape: fields only at the top level, playlists under urls, and device_blocked as
        // the string true, which makes the device inactive.
        answer("/api/playlist_information", "200", "{\"device_key\":\"9\",\"device_blocked\":\"true\",\"urls\":[\"http://p/l.m3u\"]}");
        device = api.deviceInfo("m");
        assertEquals("9", device.key); assertFalse(device.active); assertEquals(1, device.playlistUrls.size());
        // deviceLogin refuses an inactive device with the expired-or-blocked message.
        fails("Aparelho vencido ou bloqueado. Informe MAC e chave ao seu revendedor.", () -> api.deviceLogin("m"));
        answer("/api/playlist_information", "200", "{\"waiting_activation\":0}");
        // An answer with no key and no playlists fails with the no-list message.
        fails("Nenhuma lista encontrada. Adicione sua lista usando o MAC e a chave deste aparelho.", () -> api.deviceLogin("m"));
    }

    @Test public void episodesAreOrderedBySeasonAndNumberAndNoneFails() throws Exception {
        Item show = new Item(); show.seriesId = "7"; show.logo = "capa.png";
        // Seasons come as an object keyed by season text, out of order and with a non-numeric key
        // x; one episode id is bad.
        answer("/e/player_api.php", "200", "{\"episodes\":{\"2\":[{\"id\":\"21\",\"episode_num\":2},{\"id\":\"20\",\"episode_num\":1,\"title\":\"Volta\"}],"
            + "\"x\":[{\"id\":\"9\"}],\"1\":[{\"id\":\"bad\"},{\"id\":\"11\",\"container_extension\":\"mkv\"}]}}");
        List<Item> episodes = api.episodes(account("/e"), show);
        assertEquals(4, episodes.size());
        // Expected order is season x first, then season 1, then season 2 by episode_num; the
        // episode with id bad is dropped, leaving four.
        assertEquals("9 11 20 21", episodes.get(0).id + " " + episodes.get(1).id + " " + episodes.get(2).id + " " + episodes.get(3).id);
        // Season x is labelled Temporada 0; a title becomes the name, and id 11, which has no
        // episode_num, must still be named Episódio 2.
        assertEquals("Temporada 0", episodes.get(0).group); assertEquals("Volta", episodes.get(2).name); assertEquals("Episódio 2", episodes.get(1).name);
        // The url joins the account base, series, username, password, id and container_extension;
        // an episode without a logo takes the show's.
        assertEquals(base + "/e/series/u/p/11.mkv", episodes.get(1).url); assertEquals("capa.png", episodes.get(3).logo);
        // An empty episodes array fails instead of giving an empty list.
        answer("/e/player_api.php", "200", "{\"episodes\":[]}");
        fails("O provedor não retornou episódios para esta série.", () -> api.episodes(account("/e"), show));
    }

    @Test public void epgDecodesBase64TitlesAndTimesInMilliseconds() throws Exception {
        Item channel = new Item(); channel.id = "5";
        // The first listing has encoded title and description, string timestamps and
        // stop_timestamp; the second has a plain title, numeric timestamps and end_timestamp.
        answer("/g/player_api.php", "200", "{\"epg_listings\":[{\"title\":\"Sm9ybmFs\",\"description\":\"w4AgdmlzdGE=\",\"start_timestamp\":\"100\",\"stop_timestamp\":\"200\"},"
            + "{\"title\":\"Jornal 24h\",\"start_timestamp\":300,\"end_timestamp\":400}]}");
        List<Program> programs = api.epg(account("/g"), channel);
        // Expects the encoded fields decoded, while the plain title is kept as given.
        assertEquals("Jornal", programs.get(0).title); assertEquals("À vista", programs.get(0).description);
        // Timestamps are seconds times 1000, so 100 becomes 100000 ms.
        assertEquals(100_000L, programs.get(0).start); assertEquals(200_000L, programs.get(0).end);
        assertEquals("Jornal 24h", programs.get(1).title); assertEquals(400_000L, programs.get(1).end);
        // For a non-live kind, epg returns empty even though the server would answer.
        channel.kind = "movies"; assertTrue(api.epg(account("/g"), channel).isEmpty());
    }
}
