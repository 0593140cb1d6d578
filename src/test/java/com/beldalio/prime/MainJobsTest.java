/*
 * Drives MainActivity through Robolectric the way a user would. Stand launches the activity or
 * logs in against the panel and provider it serves, and Ui finds views by their text and clicks
 * them. Each test then checks the screen, private fields read with Ui.field, the ExoPlayer or the
 * latest dialog. Asynchronous work such as logins, key lookups and guide loading is awaited with
 * Stand.until or waitFor, never a fixed delay. Counts and titles depend on the fixed data Stand
 * serves.
 */
package com.beldalio.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's jobs, run as a user runs them against the stand-in panel and provider. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /** Shown list rows: their buttons hold the name and, on a second line, the group. */
    static int rows(View root) { int[] count = {0}; Ui.find(root, v -> { if (v instanceof android.widget.Button && v.isShown() && ((android.widget.Button) v).getText().toString().contains("\n")) count[0]++; return false; }); return count[0]; }
    /**
     * Blocks in Stand.until until Ui.has finds prefix in the view tree.
     */
    static void waitFor(View root, String prefix) throws Exception { Stand.until(() -> Ui.has(root, prefix)); }
    /**
     * ShadowDialog returns the most recently shown dialog, so call this right after the action
     * that opens the one under test.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    @Test public void providerLoginRemembersAccessAndOpensHome() throws Exception {
        MainActivity activity = Stand.launch(); View root = Stand.root(activity);
        // Fills the provider code, user and password fields found by their labels, then ticks the
        // remember box before logging in.
        Stand.type(root, "Código do provedor", "1234"); Stand.type(root, "Usuário", "cliente"); Stand.type(root, "Senha", "senha123");
        ((CheckBox) Ui.find(root, v -> v instanceof CheckBox)).setChecked(true);
        Ui.click(root, "Entrar no player"); waitFor(root, "Sua programação");
        Ui.click(root, "Ajustes"); Ui.click(root, "Sair para o login");
        // Back at login, the remembered username must be filled in.
        assertEquals("cliente", Ui.text(root, "cliente").getText().toString());
        ((CheckBox) Ui.find(root, v -> v instanceof CheckBox)).setChecked(false);
        // After unticking, a fresh launch no longer shows the username, so unticking drops what
        // was remembered.
        assertFalse(Ui.has(Stand.root(Stand.launch()), "cliente"));
    }

    @Test public void providerLoginErrorsShowTheirMessages() throws Exception {
        // Each case is code, user, password and the message expected on the login screen: an empty
        // password, an unknown code, a wrong password and two refused accounts.
        String[][] cases = {{"1234", "cliente", "", "Informe provedor, usuário e senha."}, {"99", "cliente", "senha123", "Código de provedor não encontrado."},
            {"1234", "cliente", "errada", "Usuário ou senha inválidos no provedor."}, {"1234", "vencido", "senha123", "Seu acesso está vencido. Fale com seu provedor."},
            {"1234", "bloqueado", "senha123", "Seu acesso está vencido ou bloqueado no provedor."}};
        // The expected message doubles as the assertion label, so a failure names its case.
        for (String[] c : cases) assertTrue(c[3], Ui.has(Stand.root(Stand.login(c[0], c[1], c[2])), c[3]));
    }

    @Test public void deviceLoginShowsMacAndKeyThenTheRefusal() throws Exception {
        MainActivity activity = Stand.launch(); View root = Stand.root(activity);
        Ui.click(root, "MAC do aparelho");
        // The MAC shown on screen must equal the activity's private mac field.
        String mac = Ui.field(activity, "mac");
        assertTrue(Ui.has(root, mac)); waitFor(root, "Chave: ");
        // The key must be exactly six digits after the label.
        assertTrue(Ui.text(root, "Chave: ").getText().toString().matches("Chave: \\d{6}"));
        // Waits for the check's progress text to go away before confirming again.
        Ui.click(root, "Minha lista está pronta"); Ui.click(root, "Consultar chave"); Stand.until(() -> !Ui.has(root, "Consultando"));
        // The second confirmation must end in the expired-or-blocked refusal.
        Ui.click(root, "Minha lista está pronta"); waitFor(root, "Aparelho vencido ou bloqueado.");
    }

    @Test public void homeShowsCountsShortcutsAndFirstChannels() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        // The summary line joins the provider name and the counts with bullets.
        assertTrue(Ui.has(root, "Provedor Demonstração • 125 canais • 3 filmes • 2 séries"));
        // Home lists only the first channels: Variedades 1 appears, Variedades 2 does not.
        assertTrue(Ui.has(root, "ESPORTE MAX HD")); assertTrue(Ui.has(root, "Variedades 1")); assertFalse(Ui.has(root, "Variedades 2"));
        Ui.click(root, "Jogos e placares"); waitFor(root, "Jogos e placares");
    }

    @Test public void libraryHasCategoriesAccentBlindSearchAndPaging() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        Ui.click(root, "Ao vivo");
        // The live library shows a category with its count of 120 and a button carrying the total
        // of 125.
        assertTrue(Ui.has(root, "Variedades  120")); assertTrue(Ui.has(root, "Mostrar mais (125)"));
        // Only the first 100 of 125 rows show until Mostrar mais, which shows all 125 and then
        // disappears.
        assertEquals(100, rows(root));
        Ui.click(root, "Mostrar mais"); assertEquals(125, rows(root)); assertFalse(Ui.has(root, "Mostrar mais"));
        // Search ignores case and accents, so sao PAULO finds Notícias São Paulo; the wait is for
        // an unmatched channel to leave, since filtering finishes after typing.
        Stand.type(root, "Buscar título", "sao PAULO"); Stand.until(() -> !Ui.has(root, "ESPORTE MAX HD"));
        assertTrue(Ui.has(root, "Notícias São Paulo"));
        // Picking Ação, with 2 titles, hides a movie outside that category.
        Ui.click(root, "Filmes"); Ui.click(root, "Ação  2"); assertFalse(Ui.has(root, "Família Trapalhona"));
    }

    @Test public void seriesOpenEpisodesBySeasonAndGoBack() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        // Opening a series replaces the list with its episodes and a back entry.
        Ui.click(root, "Séries"); Ui.click(root, "Histórias do Vale"); waitFor(root, "← Todas as séries");
        // Seasons appear as categories with their episode counts, 3 and 2 here.
        assertTrue(Ui.has(root, "Temporada 1  3")); assertTrue(Ui.has(root, "Temporada 2  2")); assertTrue(Ui.has(root, "Histórias do Vale T2 E2"));
        // Going back restores the series list and hides the episodes.
        Ui.click(root, "← Todas as séries"); assertFalse(Ui.has(root, "Histórias do Vale T1 E1")); assertTrue(Ui.has(root, "Noite Sem Fim"));
    }

    /**
     * Reads the activity's private player through Ui.field; title below reads playingTitle the
     * same way.
     */
    static ExoPlayer player(MainActivity activity) throws Exception { return Ui.field(activity, "player"); }
    static String title(MainActivity activity) throws Exception { return ((android.widget.TextView) Ui.field(activity, "playingTitle")).getText().toString(); }

    @Test public void previewPlaysTheStreamWithEpgThenFullScreenAndBack() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        Ui.click(root, "Ao vivo"); Ui.click(root, "ESPORTE MAX HD\n");
        ExoPlayer player = player(activity);
        // The stream url joins Stand's base, live, the account's user and password and the channel
        // id with m3u8.
        assertEquals(Stand.base() + "/live/cliente/senha123/101.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("ESPORTE MAX HD", title(activity));
        // Accepts ended as well as ready before checking the guide.
        Stand.until(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        // The guide arrives later and must show the next programme.
        Stand.until(() -> Ui.shows(root, "Esporte em Debate"));
        // Clicking the playing channel again enters full screen; back leaves it and Tela cheia
        // enters it again.
        Ui.click(root, "ESPORTE MAX HD\n"); assertTrue((Boolean) Ui.field(activity, "full"));
        activity.onBackPressed(); assertFalse((Boolean) Ui.field(activity, "full"));
        Ui.click(root, "Tela cheia"); assertTrue((Boolean) Ui.field(activity, "full"));
    }

    @Test public void favoritesToggleListAndStayWithTheAccount() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        Ui.click(root, "Filmes"); Ui.click(root, "Missão Litoral"); Ui.click(root, "♡ Favoritar");
        // A favorited title is listed with a heart before its name.
        assertTrue(Ui.has(root, "♥  Missão Litoral"));
        // A fresh login of the same account still has the favorite.
        root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        Ui.click(root, "Favoritos"); assertEquals(1, rows(root)); assertTrue(Ui.has(root, "♥  Missão Litoral"));
        // Toggling again from the favorites list removes it, leaving no rows.
        Ui.click(root, "♥  Missão Litoral"); Ui.click(root, "♡ Favoritar"); assertEquals(0, rows(root));
    }

    @Test public void historyAndResumeOnlyWhenEnabledThenCleared() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        Ui.click(root, "Filmes"); Ui.click(root, "Corrida na Serra"); player(activity).seekTo(1500); Ui.click(root, "Missão Litoral");
        // With history off, the 1500 ms position is not restored after switching titles.
        Ui.click(root, "Corrida na Serra"); assertEquals(0, player(activity).getCurrentPosition());
        // Ticks the first checkbox in Ajustes, which turns history on.
        Ui.click(root, "Ajustes"); ((CheckBox) Ui.find(root, v -> v instanceof CheckBox)).setChecked(true);
        Ui.click(root, "Filmes"); Ui.click(root, "Missão Litoral"); Ui.click(root, "Corrida na Serra"); player(activity).seekTo(1500); Ui.click(root, "Missão Litoral");
        // Both movies opened after enabling history are listed, so 2 rows.
        Ui.click(root, "Histórico neste aparelho"); assertEquals(2, rows(root));
        // Reopening from history resumes at 1500 ms.
        Ui.click(root, "Corrida na Serra"); assertEquals(1500, player(activity).getCurrentPosition());
        Ui.click(root, "Ajustes"); Ui.click(root, "Apagar histórico"); Ui.click(root, "Filmes"); Ui.click(root, "Histórico neste aparelho");
        // After clearing, the history list has no rows.
        assertEquals(0, rows(root));
    }

    @Test public void settingsRefreshTheCatalogAndLeaveToLogin() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        // Keeps the backend from before the refresh, which must then be replaced by a new
        // instance.
        Backend before = AppRuntime.backend;
        Ui.click(root, "Ajustes"); Ui.click(root, "Atualizar catálogo"); Stand.until(() -> Ui.has(root, "Sua programação"));
        assertNotNull(AppRuntime.backend); assertFalse(before == AppRuntime.backend);
        // Logging out sets AppRuntime.backend back to null.
        Ui.click(root, "Ajustes"); Ui.click(root, "Sair para o login"); assertTrue(Ui.has(root, "Entrar no player")); assertNull(AppRuntime.backend);
    }

    @Test public void footballCardsWithLogosFindTheirChannels() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        // Waits for a match card with a channel, then checks the live tag, a score and the versus
        // sign.
        Ui.click(root, "Futebol"); waitFor(root, "▶ ESPORTE MAX");
        assertTrue(Ui.has(root, "AO VIVO")); assertTrue(Ui.has(root, "1 – 0")); assertTrue(Ui.has(root, "×"));
        // Waits until a team logo has loaded as a bitmap.
        Stand.until(() -> Ui.find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) != null);
        ((View) Ui.text(root, "▶ CANAL FECHADO").getParent()).performClick();
        // A card whose channel is not in the catalog opens a dialog saying so; its positive button
        // leads to an empty library selection.
        assertTrue(Ui.has(dialog().getWindow().getDecorView(), "Canal não encontrado"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); waitFor(root, "Nenhum título nesta seleção.");
        Ui.click(root, "Futebol"); waitFor(root, "▶ SPORT TV");
        ((View) Ui.text(root, "▶ SPORT TV").getParent()).performClick();
        // A card matching two channels offers both; picking the second plays it.
        ListView choices = dialog().getListView(); assertEquals(2, choices.getCount());
        shadowOf(choices).performItemClick(1); assertEquals("SPORT TV 2 FHD", title(activity));
        Ui.click(root, "Futebol"); waitFor(root, "▶ ESPORTE MAX");
        ((View) Ui.text(root, "▶ ESPORTE MAX").getParent()).performClick(); assertEquals("ESPORTE MAX HD", title(activity));
    }

    @Test public void backKeyLeavesFullScreenAndEpisodesThenAsks() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        // Back then steps out in order: full screen first, then the episode list, then a
        // confirmation dialog.
        Ui.click(root, "Séries"); Ui.click(root, "Noite Sem Fim"); waitFor(root, "Noite Sem Fim T1 E1");
        Ui.click(root, "Noite Sem Fim T1 E1"); Ui.click(root, "Tela cheia");
        activity.onBackPressed(); assertTrue(Ui.has(root, "← Todas as séries"));
        activity.onBackPressed(); assertFalse(Ui.has(root, "← Todas as séries")); assertTrue(Ui.has(root, "Histórias do Vale"));
        // Confirming that dialog leaves for the login screen.
        activity.onBackPressed(); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); waitFor(root, "Entrar no player");
    }
}
