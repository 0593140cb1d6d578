/*
 * Runs the whole TV-style interface in one activity. It starts with a login screen that accepts
 * either provider credentials or the device's MAC. After login it shows a shell whose body swaps
 * between home, a three-pane library with an inline preview player, settings and a football scores
 * grid. Background work goes through run(), which posts results back to the main thread only while
 * the generation ticket it captured is still current; navigate() and showLogin() bump that
 * counter, so stale results are dropped. Favourites, history and resume positions live in
 * SharedPreferences under keys scoped by an account hash, and static helpers let Backend share
 * that storage. One lazily built ExoPlayer and PlayerView move between the preview pane and a
 * fullscreen overlay.
 */
package com.beldalio.prime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import com.beldalio.prime.Models.Account;
import com.beldalio.prime.Models.Catalog;
import com.beldalio.prime.Models.Item;
import com.beldalio.prime.Models.Program;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Background step for run(). It may throw, and any exception is routed to error() on the main
     * thread.
     */
    private interface Work<T> { T call() throws Exception; }
    /**
     * Main-thread continuation for run(). An exception it throws is also shown through error().
     */
    private interface Done<T> { void accept(T value) throws Exception; }

    /**
     * Every network call goes through this one instance. onCreate may repoint its panel base
     * before any request is made.
     */
    private final Api api = new Api();
    /**
     * Two threads let a catalog load, an EPG lookup and image downloads overlap. onDestroy
     * interrupts them with shutdownNow.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Count of team-logo downloads in flight. loadTeamImage defers new ones while it is 4 or more,
     * and the download's finally block always decrements it.
     */
    private final AtomicInteger imageJobs = new AtomicInteger();
    /** Shared with the Backend, which PlayerActivity calls from its worker thread. */
    private final Set<String> favorites = ConcurrentHashMap.newKeySet();
    private SharedPreferences prefs;
    private FrameLayout root;
    /**
     * View references of the current screen. navigate() and releasePlayer() null them, so late
     * callbacks find null and skip their updates.
     */
    private LinearLayout shell, categoryRows, rows, preview;
    private FrameLayout fullscreen, body;
    private EditText search;
    private TextView status, clock, playingTitle, epgText;
    private ExoPlayer player;
    private PlayerView playerView;
    private Account account;
    private Catalog catalog;
    /**
     * Non-null only while a series' episode list is shown. baseItems() then returns it instead of
     * a catalog list, and Back returns to the series list.
     */
    private List<Item> episodes = null;
    /**
     * The item loaded in the player. Its itemKey decides whether a second OK on the same row opens
     * fullscreen.
     */
    private Item current;
    /**
     * kind is the navigation target that picks the list in baseItems(), and group and query filter
     * that list. mac is fixed at startup, and deviceKey is filled from deviceInfo.
     */
    private String kind = "live", group = "", query = "", mac = "", deviceKey = "";
    /**
     * generation invalidates pending run() and image results on each new request or screen.
     * playGeneration invalidates pending EPG text when the playing item changes or the player is
     * released. pageLimit caps rendered rows and grows by 100 per "show more".
     */
    private int generation = 0, playGeneration = 0, pageLimit = 100;
    /**
     * full is true while the player overlay covers the shell. loginBusy blocks a second login tap
     * until the first one finishes or fails.
     */
    private boolean full = false, destroyed = false, loginBusy = false;
    /**
     * Pending delayed runnables, kept so each can be cancelled before a replacement is posted.
     */
    private Runnable searchTask, clockTask;

    @Override public void onCreate(Bundle saved) {
        // The theme is applied only if a style with that name exists, since getIdentifier returns
        // 0 otherwise. It is set before any view is created.
        int app = getResources().getIdentifier("AppTheme", "style", getPackageName());
        if (app != 0) setTheme(app);
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("beldalio_native", MODE_PRIVATE);
        // A saved panel base overrides the Api default before any request. An empty value keeps
        // the default.
        String panel = prefs.getString("panel_base", ""); if (!panel.isEmpty()) api.setPanelBase(panel);
        // deviceMac reads and writes prefs, so it must run after getSharedPreferences.
        mac = deviceMac();
        root = new FrameLayout(this); root.setBackgroundColor(Tokens.BACKGROUND); setContentView(root);
        showLogin(null);
    }

    // ---- Layout primitives -------------------------------------------------
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout vertical() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout horizontal() { LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    /**
     * Rounded background with 10dp corners and a 1dp border. Focus listeners build a new one on
     * each change instead of mutating the old one.
     */
    private GradientDrawable box(int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(10)); d.setStroke(dp(1), stroke); return d; }
    private TextView text(String value, int size, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setPadding(dp(5), dp(5), dp(5), dp(5)); return t; }
    private TextView title(String value, int size) { TextView t = text(value, size, Tokens.TEXT); t.setTypeface(null, Typeface.BOLD); return t; }

    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Tokens.TEXT);
        b.setTextSize(14); b.setMinHeight(dp(42)); b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setBackground(box(Tokens.CARD, Tokens.BORDER)); b.setFocusable(true);
        // Focus swaps the background so the D-pad position is visible: accent fill and focus
        // border when focused, card colours otherwise.
        b.setOnFocusChangeListener((v, focused) -> b.setBackground(box(focused ? Tokens.ACCENT : Tokens.CARD, focused ? Tokens.FOCUS : Tokens.BORDER)));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private void addButton(LinearLayout parent, Button button) {
        // Every stacked button gets a fixed 44dp full-width row with small margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)); params.setMargins(dp(3), dp(4), dp(3), dp(4));
    parent.addView(button, params);
    }

    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this); e.setSingleLine(true); e.setTextColor(Tokens.TEXT); e.setHintTextColor(Tokens.MUTED);
        e.setTextSize(15); e.setHint(hint); e.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The password variation masks typed text; other fields use plain text input.
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        e.setBackground(box(Tokens.PANEL, Tokens.BORDER));
        e.setOnFocusChangeListener((v, focused) -> e.setBackground(box(Tokens.PANEL, focused ? Tokens.FOCUS : Tokens.BORDER)));
        return e;
    }

    private void field(LinearLayout parent, String label, EditText input) {
        // The muted label goes above its input, and each input gets a fixed 42dp height with a 6dp
        // gap below.
        parent.addView(text(label, 12, Tokens.MUTED)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42));
        params.bottomMargin = dp(6); parent.addView(input, params);
    }

    private ImageView logo() {
        ImageView logo = new ImageView(this); int id = getResources().getIdentifier("brand_logo", "drawable", getPackageName());
        // The logo image is optional. Without such a drawable the view stays empty but still takes
        // its layout space.
        if (id != 0) logo.setImageResource(id); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("BeldaLio"); return logo;
    }

    /**
     * Shows a failure in the status line, or as a toast when no status line exists. A message that
     * is null or contains "http" or "password=" is replaced by a generic retry text, so request
     * URLs and credentials don't reach the screen.
     */
    private void error(Exception ex) {
        String message = ex.getMessage();
        if (message == null || message.contains("http") || message.contains("password=")) {
            message = "Não foi possível concluir. Confira a conexão e tente novamente.";
        }
        if (status != null) { status.setTextColor(Tokens.ERROR); status.setText(message); }
        else Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs work on the pool and done on the main thread. The ticket is the incremented generation,
     * and the result is silently dropped if a later run(), navigate() or showLogin() has bumped
     * it, or if the activity is destroyed. For example, a login starts with ticket 5, then
     * fetchDevice runs with ticket 6, so the login result is discarded. The status line shows the
     * loading text and is cleared after a successful done.
     */
    private <T> void run(String loading, Work<T> work, Done<T> done) {
        int ticket = ++generation;
        if (status != null) { status.setTextColor(Tokens.MUTED); status.setText(loading); }
        worker.execute(() -> {
            try {
                T value = work.call();
                ui.post(() -> {
                    if (destroyed || ticket != generation) return;
                    try { done.accept(value); if (status != null) status.setText(""); }
                    catch (Exception ex) { error(ex); }
                });
            } catch (Exception ex) {
                // Failures also clear loginBusy so the login buttons work again. A stale failure
                // is dropped just like a stale result.
                ui.post(() -> { if (!destroyed && ticket == generation) { loginBusy = false; error(ex); } });
            }
        });
    }

    /**
     * Returns a stable pseudo-MAC for this install, computed once and then read from "device_mac".
     */
    private String deviceMac() {
        String saved = prefs.getString("device_mac", ""); if (!saved.isEmpty()) return saved;
        String value;
        try {
            String seed = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The hash is seeded with the package name and ANDROID_ID, so the same device and
            // package always give the same bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((getPackageName() + ":" + seed).getBytes(StandardCharsets.UTF_8));
            // Clears the multicast bit and sets the locally administered bit of the first octet.
            // For example, 0x31 becomes 0x32, and 0x5F becomes 0x5E.
            digest[0] = (byte) ((digest[0] & 0xfe) | 2);
            StringBuilder b = new StringBuilder();
            // The first six digest bytes become upper-case hex pairs joined by colons, such as
            // "32:0A:FF:10:7B:C4".
            for (int i = 0; i < 6; i++) { if (i > 0) b.append(':'); b.append(String.format(Locale.US, "%02X", digest[i] & 255)); }
            value = b.toString();
        } catch (Exception ex) {
            // Fallback when hashing fails: "02:" plus ten random hex digits. The regex puts a
            // colon after every pair except the last, giving a six-octet form such as
            // "02:AB:CD:EF:12:34".
            value = "02:" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).replaceAll("(..)(?!$)", "$1:").toUpperCase(Locale.US);
        }
        // The value is persisted so later launches reuse it, including a random fallback.
        prefs.edit().putString("device_mac", value).apply(); return value;
    }

    // ---- Login ---------------------------------------------------------------
    private void showLogin(String message) {
        // Resets to a logged-out state. Bumping generation drops pending results, the clock stops,
        // and the player is released with its position saved. The shared backend is cleared before
        // the views are rebuilt.
        generation++; if (clockTask != null) ui.removeCallbacks(clockTask); clock = null; releasePlayer();
        account = null; catalog = null; current = null; episodes = null; loginBusy = false; AppRuntime.backend = null;
        root.removeAllViews();
        // The page is split evenly between a brand column on the left and a scrollable form on the
        // right.
        LinearLayout page = horizontal(); page.setPadding(dp(24), dp(16), dp(24), dp(16));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout brand = vertical(); brand.setGravity(Gravity.CENTER); brand.setPadding(dp(16), dp(10), dp(32), dp(10));
        brand.addView(logo(), new LinearLayout.LayoutParams(dp(210), dp(170)));
        brand.addView(title("BeldaLio", 30));
        TextView tagline = text("Canais, filmes e séries na sua TV.", 15, Tokens.MUTED); tagline.setGravity(Gravity.CENTER);
        brand.addView(tagline);
        page.addView(brand, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        ScrollView scroll = new ScrollView(this); LinearLayout form = vertical(); form.setPadding(dp(12), dp(10), dp(12), dp(10));
        scroll.setFillViewport(true); scroll.addView(form); page.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        form.addView(title("Entrar", 28));

        LinearLayout tabs = horizontal(); LinearLayout panel = vertical();
        // Both tabs rebuild the same panel, so only one set of fields exists at a time.
        tabs.addView(button("Provedor", () -> providerFields(panel)), new LinearLayout.LayoutParams(0, dp(44), 1));
        tabs.addView(button("MAC do aparelho", () -> macFields(panel)), new LinearLayout.LayoutParams(0, dp(44), 1));
        form.addView(tabs); form.addView(panel);
        // status is reassigned to this screen's line so run() and error() write here. A passed-in
        // message shows in the error colour.
        status = text(message == null ? "" : message, 13, message == null ? Tokens.MUTED : Tokens.ERROR); form.addView(status);
        // The provider tab is shown by default.
        providerFields(panel);
    }

    /**
     * Rebuilds the tab with code, user and password fields. If "remember" was on, the fields are
     * prefilled from preferences.
     */
    private void providerFields(LinearLayout parent) {
        parent.removeAllViews();
        EditText code = input("Código do provedor", false), user = input("Usuário", false), pass = input("Senha", true);
        // The provider code field accepts digits only.
        code.setInputType(InputType.TYPE_CLASS_NUMBER); field(parent, "PROVEDOR", code); field(parent, "USUÁRIO", user); field(parent, "SENHA", pass);
        CheckBox remember = new CheckBox(this); remember.setText("Lembrar acesso somente neste aparelho"); remember.setTextSize(12); remember.setTextColor(Tokens.MUTED); remember.setChecked(prefs.getBoolean("remember_login", false));
        parent.addView(remember);
        if (remember.isChecked()) { code.setText(prefs.getString("login_code", "")); user.setText(prefs.getString("login_user", "")); pass.setText(prefs.getString("login_pass", "")); }
        // Unticking clears the stored credentials at once. Ticking stores nothing until a login
        // succeeds.
        remember.setOnCheckedChangeListener((v, checked) -> { if (!checked) prefs.edit().remove("login_code").remove("login_user").remove("login_pass").putBoolean("remember_login", false).apply(); });
        addButton(parent, button("Entrar no player", () -> {
            // Repeated taps are ignored while a login runs; the done step or a failure clears the
            // flag.
            if (loginBusy) return; loginBusy = true;
            // The password is used exactly as typed, while code and user are trimmed.
            String c = code.getText().toString().trim(), u = user.getText().toString().trim(), p = pass.getText().toString(); boolean save = remember.isChecked();
            // Login and the first catalog load run as one background step that returns an array of
            // account and catalog. The shell opens only if both succeed.
            run("Validando acesso e carregando catálogo…", () -> { Account acc = api.providerLogin(c, u, p); return new Object[] { acc, api.loadCatalog(acc) }; }, loaded -> {
                loginBusy = false;
                if (save) prefs.edit().putBoolean("remember_login", true).putString("login_code", c).putString("login_user", u).putString("login_pass", p).apply();
                else prefs.edit().putBoolean("remember_login", false).remove("login_code").remove("login_user").remove("login_pass").apply();
                // The password field is emptied before the screen is left.
                pass.setText(""); enter((Account) loaded[0], (Catalog) loaded[1]);
            });
        }));
    }

    /**
     * Device tab: shows this install's MAC and its key, and logs in by MAC once the list has been
     * linked.
     */
    private void macFields(LinearLayout parent) {
        parent.removeAllViews(); parent.addView(title("Vincular aparelho", 22));
        parent.addView(text("Acesse portal.example/ativar e informe o MAC e a chave para adicionar sua lista.", 14, Tokens.MUTED));
        // Until fetchDevice returns, the key line shows a waiting text.
        parent.addView(title(mac, 23)); TextView key = title(deviceKey.isEmpty() ? "Consultando chave…" : "Chave: " + deviceKey, 22); parent.addView(key);
        addButton(parent, button("Consultar chave", () -> fetchDevice(key)));
        addButton(parent, button("Minha lista está pronta", () -> {
            if (loginBusy) return; loginBusy = true;
            run("Verificando aparelho…", () -> { Account acc = api.deviceLogin(mac); return new Object[] {acc, api.loadCatalog(acc)}; }, loaded -> {
                loginBusy = false; enter((Account) loaded[0], (Catalog) loaded[1]);
            });
        }));
        // The key is looked up as soon as the tab opens.
        fetchDevice(key);
    }

    /**
     * run() bumps generation, so a login still in flight has its result discarded. loginBusy is
     * cleared here so the user can start it again.
     */
    private void fetchDevice(TextView keyText) {
        loginBusy = false; run("Consultando aparelho…", () -> api.deviceInfo(mac), info -> { deviceKey = info.key; keyText.setText("Chave: " + deviceKey); });
    }

    private String accountKey() { return accountKey(account); }
    /**
     * Per-account storage scope: SHA-256 of base, username and mac, with the first 12 bytes as 24
     * lowercase hex characters. The same inputs always give the same key, so favourites and
     * history follow the account across logins. If hashing fails, every account shares "device".
     */
    static String accountKey(Account account) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((account.base + "|" + account.username + "|" + account.mac).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder(); for (int i = 0; i < 12; i++) b.append(String.format(Locale.US, "%02x", d[i] & 255)); return b.toString();
        } catch (Exception ex) { return "device"; }
    }
    /**
     * Identity used for favourites, history and comparisons. A movie with kind "movies" and id 7
     * gives "movies:7", while a series with kind "series" and id 42 gives "series:show:42". This
     * keeps a series apart from a non-series item with the same kind and id.
     */
    static String itemKey(Item item) { return item.kind + ":" + (item.series ? "show:" : "") + item.id; }

    private void enter(Account acc, Catalog cat) {
        // The set is refilled in place, not replaced, because Backend holds a reference to this
        // same instance.
        account = acc; catalog = cat; favorites.clear(); favorites.addAll(prefs.getStringSet("favorites:" + accountKey(), Collections.emptySet()));
        // Backend is published through AppRuntime. It is rebuilt whenever account or catalog
        // changes and cleared at login.
        AppRuntime.backend = new Backend(api, acc, cat, prefs, favorites);
        showShell(); navigate("home");
    }

    // ---- Shell and navigation -------------------------------------------------
    private void showShell() {
        // shell holds the nav bar, the status line and the body. Fullscreen hides it rather than
        // removing it.
        root.removeAllViews(); shell = vertical(); shell.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout nav = horizontal(); nav.addView(logo(), new LinearLayout.LayoutParams(dp(36), dp(42))); nav.addView(title("BeldaLio", 18));
        String[][] items = {{"Início", "home"}, {"Ao vivo", "live"}, {"Filmes", "movies"}, {"Séries", "series"}, {"Favoritos", "favorites"}, {"Futebol", "football"}, {"Ajustes", "settings"}};
        // Each entry's second value is the target passed to navigate().
        for (String[] entry : items) { Button b = button(entry[0], () -> navigate(entry[1])); b.setTextSize(12); nav.addView(b, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42))); }
        // The clock takes the remaining width of the nav bar through weight 1.
        clock = text("", 13, Tokens.MUTED); nav.addView(clock, new LinearLayout.LayoutParams(0, dp(42), 1)); shell.addView(nav);
        status = text("", 12, Tokens.MUTED); shell.addView(status); body = new FrameLayout(this); shell.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        tickClock();
    }

    /**
     * Redraws the clock and reschedules itself every 30 seconds. Any earlier pending tick is
     * removed first, so only one chain runs. The chain ends once the activity is destroyed, the
     * clock view is gone or the account is null.
     */
    private void tickClock() {
        if (clockTask != null) ui.removeCallbacks(clockTask); if (destroyed || clock == null) return;
        clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        clockTask = () -> { if (account != null && !destroyed) tickClock(); }; ui.postDelayed(clockTask, 30_000);
    }

    /**
     * Switching screens bumps generation, leaves fullscreen, and resets filters, episodes and
     * paging. It then nulls the old screen's view references so late callbacks skip. Playback
     * continues, and showLibrary reattaches the player view.
     */
    private void navigate(String next) {
        generation++; if (full) exitFullscreen(); kind = next; group = ""; query = ""; episodes = null; pageLimit = 100;
        preview = null; rows = null; categoryRows = null; playingTitle = null; epgText = null; body.removeAllViews();
        // Any target other than home, settings or football opens the library, where kind selects
        // the list.
        if (next.equals("home")) showHome(); else if (next.equals("settings")) showSettings(); else if (next.equals("football")) showFootball(); else showLibrary();
    }

    private void showHome() {
        ScrollView scroll = new ScrollView(this); LinearLayout content = vertical(); content.addView(title("Sua programação", 27));
        // The summary counts come straight from the catalog lists.
        content.addView(text(account.name + " • " + catalog.live.size() + " canais • " + catalog.movies.size() + " filmes • " + catalog.series.size() + " séries", 14, Tokens.MUTED));
        LinearLayout cards = horizontal();
        String[][] shortcuts = {{"TV ao vivo", "live"}, {"Filmes", "movies"}, {"Séries", "series"}, {"Jogos e placares", "football"}};
        for (String[] s : shortcuts) { Button b = button(s[0], () -> navigate(s[1])); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(84), 1); p.setMargins(dp(4), dp(6), dp(4), dp(6)); cards.addView(b, p); }
        content.addView(cards);
        // Up to the first six live channels become shortcuts. navigate runs first so the preview
        // pane exists when choose starts playback.
        if (!catalog.live.isEmpty()) { content.addView(title("Canais disponíveis", 18)); for (Item item : catalog.live.subList(0, Math.min(6, catalog.live.size()))) addButton(content, button(item.name, () -> { navigate("live"); choose(item); })); }
        scroll.addView(content); body.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Returns the list for the current library screen. Episodes take precedence over kind, and any
     * kind not matched here falls through to the saved favourite items.
     */
    private List<Item> baseItems() {
        if (episodes != null) return episodes; if (kind.equals("live")) return catalog.live; if (kind.equals("movies")) return catalog.movies; if (kind.equals("series")) return catalog.series;
        if (kind.equals("history")) return historyItems();
        return favoriteItems(prefs, account, favorites);
    }

    /**
     * Rebuilds favourite items from the JSON map under "favorite_items:" plus the account key. It
     * keeps only keys still in the set. Unreadable data gives an empty or partial list instead of
     * an error.
     */
    static List<Item> favoriteItems(SharedPreferences prefs, Account account, Set<String> favorites) {
        List<Item> out = new ArrayList<>();
        try { JSONObject saved = new JSONObject(prefs.getString("favorite_items:" + accountKey(account), "{}")); Iterator<String> keys = saved.keys(); while (keys.hasNext()) { String k = keys.next(); if (favorites.contains(k)) out.add(Item.fromJson(saved.getJSONObject(k))); } } catch (Exception ignored) {}
        return out;
    }

    private void showLibrary() {
        // Three panes weighted 24:40:36: categories, the searchable item list and the preview.
        LinearLayout main = horizontal(); main.setGravity(Gravity.TOP); body.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout categoriesPanel = vertical(); categoriesPanel.setPadding(dp(2), dp(5), dp(10), dp(5)); categoriesPanel.addView(title("Categorias", 16));
        ScrollView categories = new ScrollView(this); categoryRows = vertical(); categories.addView(categoryRows); categoriesPanel.addView(categories, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        main.addView(categoriesPanel, new LinearLayout.LayoutParams(0, MATCH_PARENT, 24));

        LinearLayout items = vertical(); items.setPadding(dp(4), dp(5), dp(10), dp(5));
        search = input("Buscar título", false); search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Debounces search: each keystroke resets paging and cancels the pending render, so
            // the list redraws 180 ms after the last change.
            public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); pageLimit = 100; if (searchTask != null) ui.removeCallbacks(searchTask); searchTask = () -> renderItems(); ui.postDelayed(searchTask, 180); }
            public void afterTextChanged(Editable s) {}
        });
        items.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
        // Inside an episode list, this button returns to all series.
        if (episodes != null) addButton(items, button("← Todas as séries", () -> navigate("series")));
        ScrollView scroll = new ScrollView(this); rows = vertical(); scroll.addView(rows); items.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        main.addView(items, new LinearLayout.LayoutParams(0, MATCH_PARENT, 40));

        preview = vertical(); preview.setPadding(dp(8), dp(5), dp(2), dp(5));
        main.addView(preview, new LinearLayout.LayoutParams(0, MATCH_PARENT, 36));
        preview.addView(title("Prévia", 18));
        // With no player yet, a tagged hint holds the player's slot. attachPreview later removes
        // it by that tag.
        if (playerView == null) {
            TextView hint = text("Selecione um canal e pressione OK para iniciar. As setas apenas navegam.", 15, Tokens.MUTED);
            hint.setGravity(Gravity.CENTER); hint.setTag("preview-hint"); preview.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(160)));
        }
        else attachPreview();
        // The title shows the item still playing from an earlier screen, if there is one.
        playingTitle = title(current == null ? "Escolha na lista" : current.name, 19); preview.addView(playingTitle);
        epgText = text("", 13, Tokens.MUTED); preview.addView(epgText);
        addButton(preview, button("Tela cheia", () -> { if (current != null && playerView != null) enterFullscreen(); }));
        addButton(preview, button("♡ Favoritar", () -> { if (current != null) toggleFavorite(current); }));
        addButton(preview, button("Histórico neste aparelho", () -> navigate("history")));
        // EPG is requested again only when the playing item is a live channel.
        renderCategories(); renderItems(); if (current != null && current.kind.equals("live")) loadEpg(current);
    }

    /**
     * Adds an "All" button that clears the group, then one button per group of the current base
     * list with its count, sorted by name through TreeMap. Groups News, Sports, News give "News
     * 2" and "Sports  1".
     */
    private void renderCategories() {
        if (categoryRows == null) return; categoryRows.removeAllViews();
        addButton(categoryRows, button("Todas", () -> { group = ""; pageLimit = 100; renderItems(); }));
        Map<String, Integer> counts = new TreeMap<>();
        for (Item item : baseItems()) counts.put(item.group, counts.getOrDefault(item.group, 0) + 1);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) { String name = entry.getKey(); addButton(categoryRows, button(name + "  " + entry.getValue(), () -> { group = name; pageLimit = 100; renderItems(); })); }
    }

    /**
     * Search form: decomposes accents, drops combining marks, upper-cases, and collapses every run
     * of other characters into one space. "São Paulo-HD" becomes "SAO PAULO HD".
     */
    private static String normalize(String value) {
        String n = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        return n.replaceAll("[^A-Z0-9]+", " ").trim();
    }

    /**
     * Renders rows matching group and query. Every match counts toward total, but at most
     * pageLimit buttons are created. With 250 matches and pageLimit 100, it shows 100 rows and
     * "Mostrar mais (250)", and each tap adds 100 more.
     */
    private void renderItems() {
        if (rows == null) return; rows.removeAllViews(); String q = normalize(query); int total = 0, shown = 0;
        for (Item item : baseItems()) {
            if (!(group.isEmpty() || group.equals(item.group))) continue;
            if (!q.isEmpty() && !normalize(item.name).contains(q)) continue; total++; if (shown >= pageLimit) continue; shown++;
            // A heart marks favourites, and the label puts name and group on two lines.
            Button row = button((favorites.contains(itemKey(item)) ? "♥  " : "") + item.name + "\n" + item.group, () -> choose(item));
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); row.setTextSize(13); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(58));
            p.setMargins(dp(3), dp(4), dp(3), dp(4)); rows.addView(row, p);
        }
        if (total == 0) rows.addView(text("Nenhum título nesta seleção.", 15, Tokens.MUTED));
        if (total > shown) addButton(rows, button("Mostrar mais (" + total + ")", () -> { pageLimit += 100; renderItems(); }));
    }

    /**
     * A series opens its episode list in a rebuilt library. Choosing the item already playing,
     * with a player view present, goes fullscreen. Anything else starts the preview.
     */
    private void choose(Item item) {
        if (item.series) run("Carregando episódios…", () -> api.episodes(account, item), list -> { episodes = list; kind = "series"; group = ""; query = ""; pageLimit = 100; body.removeAllViews(); showLibrary(); });
        else if (current != null && itemKey(current).equals(itemKey(item)) && playerView != null) enterFullscreen(); else startPreview(item);
    }

    private void startPreview(Item item) {
        // The old item's position is saved before current changes. playGeneration is bumped so a
        // pending EPG for the old item is discarded.
        savePosition(); playGeneration++; current = item; recordHistory(item);
        // The player is built once and reused. Its errors only update the status line.
        if (player == null) { player = new ExoPlayer.Builder(this).build(); player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { if (status != null) { status.setTextColor(Tokens.ERROR); status.setText("Não foi possível reproduzir. Tente outro canal ou volte ao login."); } }
        }); }
        if (playerView == null) { playerView = new PlayerView(this); playerView.setPlayer(player); playerView.setUseController(true); playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            // The progress bar is recoloured only if the layout provides a DefaultTimeBar under
            // that id.
            if (progress instanceof DefaultTimeBar) { DefaultTimeBar bar = (DefaultTimeBar) progress; bar.setPlayedColor(Tokens.ACCENT); bar.setScrubberColor(Tokens.FOCUS); bar.setBufferedColor(Tokens.BORDER); bar.setUnplayedColor(Tokens.PANEL); } }
        player.setMediaItem(MediaItem.fromUri(item.url)); player.prepare();
        // Resumes at a stored position. savedPosition returns 0 for live channels or with history
        // off, so those start from the default point.
        long position = savedPosition(prefs, account, item); if (position > 0) player.seekTo(position);
        player.play();
        // When started from a screen without a preview, such as home or football, navigate builds
        // the library for the item's kind. That library attaches the now-existing player view.
        if (preview == null) { navigate(item.kind); return; }
        // Moves the player view into this preview and resets the title and EPG text.
        detachPlayer(); attachPreview(); if (playingTitle != null) playingTitle.setText(item.name); if (epgText != null) epgText.setText("");
    if (item.kind.equals("live")) loadEpg(item);
        if (status != null) status.setText("OK novamente abre em tela cheia.");
    }

    /**
     * Puts the player view right after the preview title: index 1, or 0 in an empty pane. The
     * placeholder hint is removed first. detachPlayer runs before the add because a view can have
     * only one parent.
     */
    private void attachPreview() {
        if (preview == null || playerView == null) return; detachPlayer();
        for (int i = preview.getChildCount() - 1; i >= 0; i--) if ("preview-hint".equals(preview.getChildAt(i).getTag())) preview.removeViewAt(i);
        preview.addView(playerView, Math.min(1, preview.getChildCount()), new LinearLayout.LayoutParams(MATCH_PARENT, dp(165)));
    }

    private void detachPlayer() { if (playerView != null && playerView.getParent() instanceof ViewGroup) ((ViewGroup) playerView.getParent()).removeView(playerView); }

    /**
     * Moves the player view into a full-size overlay on root and hides the shell. The full flag
     * stops a second entry.
     */
    private void enterFullscreen() {
        if (playerView == null || full) return; full = true; detachPlayer(); shell.setVisibility(View.GONE);
        fullscreen = new FrameLayout(this); fullscreen.setBackgroundColor(Tokens.BACKGROUND); root.addView(fullscreen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fullscreen.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); playerView.requestFocus();
    }

    /**
     * Reverses enterFullscreen. The view returns to a preview only if the current screen has one.
     */
    private void exitFullscreen() {
        if (!full) return; full = false; detachPlayer(); root.removeView(fullscreen); fullscreen = null; shell.setVisibility(View.VISIBLE); if (preview != null) attachPreview();
    }

    /**
     * Fetches EPG on the pool and shows the start time and title of up to four programmes, or a
     * fallback text when there are none or the fetch fails. The ticket is playGeneration, not
     * generation, so navigation keeps the result but changing or releasing the playing item drops
     * it.
     */
    private void loadEpg(Item item) {
        final int ticket = playGeneration; final Account acc = account;
        worker.execute(() -> { try { List<Program> programs = api.epg(acc, item); StringBuilder text = new StringBuilder(); SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault()); for (int i = 0; i < Math.min(4, programs.size()); i++) text.append(f.format(new Date(programs.get(i).start))).append(" – ").append(programs.get(i).title).append('\n'); ui.post(() -> { if (!destroyed && ticket == playGeneration && epgText != null) epgText.setText(text.length() == 0 ? "Programação não disponível." : text.toString()); }); } catch (Exception ex) { ui.post(() -> { if (!destroyed && ticket == playGeneration && epgText != null) epgText.setText("Programação não disponível."); }); } });
    }

    /**
     * UI wrapper: toggles the favourite, confirms with a toast and redraws the list so the heart
     * mark updates.
     */
    private void toggleFavorite(Item item) {
        boolean added = toggleFavorite(prefs, account, favorites, item);
        Toast.makeText(this, added ? "Favorito adicionado" : "Favorito removido", Toast.LENGTH_SHORT).show(); if (rows != null) renderItems();
    }

    /** Toggles the item in the account's favourites, both preference entries; true when it is now a favourite. */
    static boolean toggleFavorite(SharedPreferences prefs, Account account, Set<String> favorites, Item item) {
        // Flips membership in the in-memory set first. The string set and the JSON map of item
        // data are then written in one edit: the map gains the item's JSON on add and loses its
        // key on remove.
        String key = itemKey(item), accountKey = accountKey(account); if (favorites.contains(key)) favorites.remove(key); else favorites.add(key);
        try { JSONObject saved = new JSONObject(prefs.getString("favorite_items:" + accountKey, "{}")); if (favorites.contains(key)) saved.put(key, item.toJson()); else saved.remove(key); prefs.edit().putStringSet("favorites:" + accountKey, new HashSet<>(favorites)).putString("favorite_items:" + accountKey, saved.toString()).apply(); } catch (Exception ignored) {}
        return favorites.contains(key);
    }

    /**
     * Keeps at most 30 entries, newest first. The played item goes first and older entries follow,
     * skipping any earlier copy of it. Nothing is written while history is off.
     */
    private void recordHistory(Item item) {
        if (!prefs.getBoolean("history_enabled", false)) return;
        try { JSONArray old = new JSONArray(prefs.getString("history:" + accountKey(), "[]")); JSONArray fresh = new JSONArray(); fresh.put(item.toJson());
            // Rows that aren't JSON objects are dropped during the rewrite.
            for (int i = 0; i < old.length() && fresh.length() < 30; i++) { JSONObject row = old.optJSONObject(i); if (row != null && !itemKey(Item.fromJson(row)).equals(itemKey(item))) fresh.put(row); }
            prefs.edit().putString("history:" + accountKey(), fresh.toString()).apply(); } catch (Exception ignored) {}
    }

    /**
     * Returns an empty list while history is off, even if entries are stored.
     */
    private List<Item> historyItems() {
        List<Item> out = new ArrayList<>(); if (!prefs.getBoolean("history_enabled", false)) return out;
        try { JSONArray saved = new JSONArray(prefs.getString("history:" + accountKey(), "[]")); for (int i = 0; i < saved.length(); i++) out.add(Item.fromJson(saved.getJSONObject(i))); } catch (Exception ignored) {}
        return out;
    }

    /**
     * Stores where the current item stopped. storePosition ignores live items and a disabled
     * history.
     */
    private void savePosition() {
        if (player == null || current == null || account == null) return;
        storePosition(prefs, account, current, player.getCurrentPosition());
    }

    /** Positions are kept only while history is on, and never for live channels: null otherwise. */
    private static String positionKey(SharedPreferences prefs, Account account, Item item) {
        // Example key: "position:" plus the account key plus ":movies:7".
        return item.kind.equals("live") || !prefs.getBoolean("history_enabled", false) ? null : "position:" + accountKey(account) + ":" + itemKey(item);
    }

    static void storePosition(SharedPreferences prefs, Account account, Item item, long position) {
        String key = positionKey(prefs, account, item); if (key != null) prefs.edit().putLong(key, position).apply();
    }

    static long savedPosition(SharedPreferences prefs, Account account, Item item) {
        String key = positionKey(prefs, account, item); return key == null ? 0 : prefs.getLong(key, 0);
    }

    // ---- Settings and football -------------------------------------------------
    private void showSettings() {
        ScrollView scroll = new ScrollView(this); LinearLayout content = vertical(); content.setPadding(dp(30), dp(14), dp(30), dp(14));
        content.addView(title("Ajustes", 28));
        content.addView(text("Conta: " + account.name + "\nMAC: " + mac + (deviceKey.isEmpty() ? "" : "\nChave: " + deviceKey), 15, Tokens.MUTED));
        CheckBox history = new CheckBox(this); history.setText("Histórico e retomada neste aparelho"); history.setTextColor(Tokens.TEXT);
        // The checkbox only writes the flag. Entries already stored stay until the clear button
        // removes them.
        history.setChecked(prefs.getBoolean("history_enabled", false)); history.setOnCheckedChangeListener((v, checked) -> prefs.edit().putBoolean("history_enabled", checked).apply()); content.addView(history);
        content.addView(text("Favoritos e histórico ficam somente neste aparelho. O servidor BeldaLio não grava canais, filmes ou séries.", 15, Tokens.MUTED));
        // Removes this account's resume positions by key prefix, along with its history list.
        // Favourites are kept.
        addButton(content, button("Apagar histórico da conta", () -> { SharedPreferences.Editor e = prefs.edit(); for (String k : prefs.getAll().keySet()) if (k.startsWith("position:" + accountKey() + ":")) e.remove(k); e.remove("history:" + accountKey()).apply(); Toast.makeText(this, "Histórico apagado", Toast.LENGTH_SHORT).show(); }));
        // Refreshing also replaces Backend so it sees the new catalog, then reopens home.
        addButton(content, button("Atualizar catálogo", () -> run("Atualizando catálogo…", () -> api.loadCatalog(account), loaded -> { catalog = loaded; AppRuntime.backend = new Backend(api, account, loaded, prefs, favorites); navigate("home"); })));
        addButton(content, button("Sair para o login", () -> showLogin(null)));
        scroll.addView(content); body.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void showFootball() {
        // The placeholder stays until the request returns, then the body is cleared.
        LinearLayout loading = vertical(); loading.addView(title("Futebol", 28)); loading.addView(text("Consultando jogos e placares…", 15, Tokens.MUTED)); body.addView(loading);
        run("Consultando jogos…", api::football, response -> {
            body.removeAllViews(); ScrollView scroll = new ScrollView(this); LinearLayout list = vertical(); list.addView(title("Jogos e placares", 27));
            JSONArray games = response.optJSONArray("games");
            // Unless the response says it is configured, a setup hint is shown. A configured
            // response with no games shows a no-matches text.
            if (!response.optBoolean("configured", false)) list.addView(text("Configure a URL dos jogos no painel administrativo.", 16, Tokens.MUTED));
            else if (games == null || games.length() == 0) list.addView(text("Nenhuma partida disponível no momento.", 16, Tokens.MUTED));
            if (games != null) {
                LinearLayout line = null; int count = 0;
                for (int i = 0; i < games.length(); i++) {
                    JSONObject game = games.optJSONObject(i); if (game == null) continue;
                    // Cards go three per row. A new row starts at counts 0, 3, 6 and so on,
                    // counting only valid game objects.
                    if (count % 3 == 0) { line = horizontal(); line.setGravity(Gravity.TOP); list.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(208), 1); params.setMargins(dp(5), dp(6), dp(5), dp(6));
                    line.addView(footballCard(game), params); count++;
                }
                // Pads the last row with empty weighted views so its cards keep a third of the
                // width. Four games leave one card and two spacers in the second row.
                if (line != null) while (line.getChildCount() < 3) line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(208), 1));
            }
            scroll.addView(list); body.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        });
    }

    /**
     * Builds one focusable game card. Selecting it searches the live list for the game's channels.
     */
    private LinearLayout footballCard(JSONObject game) {
        LinearLayout card = vertical(); card.setPadding(dp(10), dp(8), dp(10), dp(8)); card.setBackground(box(Tokens.PANEL, Tokens.BORDER));
        card.setFocusable(true); card.setClickable(true);
        card.setOnFocusChangeListener((v, focused) -> card.setBackground(box(focused ? Tokens.CARD : Tokens.PANEL, focused ? Tokens.FOCUS : Tokens.BORDER)));
        card.setOnClickListener(v -> matchChannels(game));

        LinearLayout header = horizontal(); TextView league = text(game.optString("league"), 11, Tokens.MUTED); header.addView(league, new LinearLayout.LayoutParams(0, dp(32), 1));
        // A normalized status containing VIVO, ANDAMENTO or LIVE shows the live label; otherwise
        // the game's time is shown.
        String gameStatus = normalize(game.optString("status")); String state = gameStatus.contains("VIVO") || gameStatus.contains("ANDAMENTO") || gameStatus.contains("LIVE") ? "AO VIVO" : game.optString("time");
        TextView top = text(state, 11, Tokens.TEXT); top.setBackground(box(Tokens.ACCENT, Tokens.ACCENT)); header.addView(top); card.addView(header);

        LinearLayout score = horizontal(); score.setGravity(Gravity.CENTER);
        score.addView(teamImage(game.optString("home_logo")), new LinearLayout.LayoutParams(dp(43), dp(48)));
        // Shows "×" until both scores are present and non-null.
        TextView points = title(game.isNull("home_score") || game.isNull("away_score") ? "×" : game.optString("home_score") + " – " + game.optString("away_score"), 29); points.setGravity(Gravity.CENTER);
        score.addView(points, new LinearLayout.LayoutParams(0, dp(58), 1)); score.addView(teamImage(game.optString("away_logo")), new LinearLayout.LayoutParams(dp(43), dp(48))); card.addView(score);

        LinearLayout teams = horizontal(); TextView left = title(game.optString("home"), 12), right = title(game.optString("away"), 12);
        left.setMaxLines(2); right.setMaxLines(2); right.setGravity(Gravity.RIGHT); teams.addView(left, new LinearLayout.LayoutParams(0, dp(43), 1)); teams.addView(right, new LinearLayout.LayoutParams(0, dp(43), 1)); card.addView(teams);

        JSONArray channels = game.optJSONArray("channels"); StringBuilder names = new StringBuilder();
        // Channel names are joined with a middle dot.
        if (channels != null) for (int i = 0; i < channels.length(); i++) { if (i > 0) names.append(" · "); names.append(channels.optString(i)); }
        TextView channel = text(names.length() == 0 ? "Canal ainda não informado" : "▶ " + names, 11, Tokens.MUTED); channel.setMaxLines(2);
        card.addView(channel, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        View underline = new View(this); underline.setBackgroundColor(Tokens.ACCENT); card.addView(underline, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        return card;
    }

    private ImageView teamImage(String url) {
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only http and https URLs are loaded, after a 100 ms delay. The current generation is the
        // ticket, so leaving the screen cancels the load.
        if (url.startsWith("https://") || url.startsWith("http://")) { int ticket = generation; ui.postDelayed(() -> loadTeamImage(image, url, ticket), 100); }
        return image;
    }

    private void loadTeamImage(ImageView image, String url, int ticket) {
        if (destroyed || ticket != generation) return;
        // Waits until the view is on screen and fewer than four downloads run, checking again
        // every 800 ms. The counter is raised on the main thread before the job is queued.
        if (!image.isShown() || imageJobs.get() >= 4) { ui.postDelayed(() -> loadTeamImage(image, url, ticket), 800); return; }
        imageJobs.incrementAndGet(); worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                if (destroyed || ticket != generation) return;
                connection = (HttpURLConnection) new URL(url).openConnection(); connection.setUseCaches(false);
                connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 BeldaLio/3.0");
                try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] block = new byte[4096]; int total = 0, read;
                    // Reading stops with an error past 2 MiB (2 097 152 bytes), so an oversized
                    // body is never fully buffered.
                    while ((read = stream.read(block)) != -1) { total += read; if (total > 2_097_152) throw new IOException("image size"); output.write(block, 0, read); }
                    // inSampleSize 2 decodes at half width and half height, which is a quarter of
                    // the pixels.
                    byte[] data = output.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // decodeByteArray returns null for data it can't decode, and then the image
                    // stays empty.
                    ui.post(() -> { if (!destroyed && ticket == generation && bitmap != null) image.setImageBitmap(bitmap); });
                }
            } catch (Exception ignored) {} finally {
                // The connection and the download slot are always released, whether the load
                // succeeded or failed.
                if (connection != null) connection.disconnect(); imageJobs.decrementAndGet();
            }
        });
    }

    /**
     * Channel comparison form: normalize, drop quality tags as whole words, then collapse spaces.
     * "ESPN 2 FHD" becomes "ESPN 2".
     */
    private String channelBase(String name) { return normalize(name).replaceAll("\\b(4K|FHD|HD|SD|UHD|H265|HEVC)\\b", "").replaceAll("\\s+", " ").trim(); }

    /**
     * Matches each listed channel against live items by base name. A match is an equal name or one
     * that continues after a space, so "ESPN" matches "ESPN 2" but not "ESPNEWS". added removes
     * duplicates by itemKey. No match offers a manual search prefilled with the first channel
     * name; one match plays it; several open a picker.
     */
    private void matchChannels(JSONObject game) {
        JSONArray channels = game.optJSONArray("channels"); List<Item> found = new ArrayList<>(); Set<String> added = new HashSet<>();
        if (channels != null) for (int i = 0; i < channels.length(); i++) {
            String base = channelBase(channels.optString(i)); if (base.isEmpty()) continue;
            for (Item item : catalog.live) { String candidate = channelBase(item.name); if ((candidate.equals(base) || candidate.startsWith(base + " ")) && added.add(itemKey(item))) found.add(item); }
        }
        if (found.isEmpty()) { new AlertDialog.Builder(this).setTitle("Canal não encontrado").setMessage("Nenhum canal informado para esta partida foi encontrado na sua lista.").setPositiveButton("Buscar manualmente", (d, w) -> { navigate("live"); if (channels != null && channels.length() > 0) search.setText(channels.optString(0)); }).setNegativeButton("Voltar", null).show(); return; }
        if (found.size() == 1) { Item item = found.get(0); navigate("live"); choose(item); return; }
        String[] names = new String[found.size()]; for (int i = 0; i < names.length; i++) names[i] = found.get(i).name;
        new AlertDialog.Builder(this).setTitle("Escolha o canal da partida").setItems(names, (d, which) -> { Item item = found.get(which); navigate("live"); choose(item); }).setNegativeButton("Voltar", null).show();
    }

    /**
     * Saves the position and bumps playGeneration so EPG results are dropped. It then releases the
     * player and clears the view references, so the next preview builds new ones.
     */
    private void releasePlayer() {
        savePosition(); playGeneration++; if (player != null) { player.release(); player = null; }
        detachPlayer(); playerView = null; preview = null; rows = null; categoryRows = null; playingTitle = null; epgText = null; full = false;
    }

    /**
     * Back leaves fullscreen first. An episode list then returns to series, and otherwise a dialog
     * offers login, home or continue. Before login, the default behaviour applies.
     */
    @Override public void onBackPressed() {
        if (full) exitFullscreen(); else if (account != null) {
            if (episodes != null) navigate("series");
            else new AlertDialog.Builder(this).setTitle("O que deseja fazer?").setPositiveButton("Voltar ao login", (d, w) -> showLogin(null)).setNeutralButton("Início", (d, w) -> navigate("home")).setNegativeButton("Continuar", null).show();
        } else super.onBackPressed();
    }
    /**
     * Saves the position when the activity stops and pauses playback without releasing the player.
     */
    @Override protected void onStop() { savePosition(); if (player != null) player.pause(); super.onStop(); }
    /**
     * Setting destroyed and bumping generation make every pending main-thread post skip. Queued
     * callbacks are then removed and the pool is interrupted.
     */
    @Override protected void onDestroy() { destroyed = true; generation++; releasePlayer(); ui.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }
}
