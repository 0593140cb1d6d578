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
    static void waitFor(View root, String prefix) throws Exception { Stand.until(() -> Ui.has(root, prefix)); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    @Test public void providerLoginRemembersAccessAndOpensHome() throws Exception {
        MainActivity activity = Stand.launch(); View root = Stand.root(activity);
        Stand.type(root, "Código do provedor", "1234"); Stand.type(root, "Usuário", "cliente"); Stand.type(root, "Senha", "senha123");
        ((CheckBox) Ui.find(root, v -> v instanceof CheckBox)).setChecked(true);
        Ui.click(root, "Entrar no player"); waitFor(root, "Sua programação");
        Ui.click(root, "Ajustes"); Ui.click(root, "Sair para o login");
        assertEquals("cliente", Ui.text(root, "cliente").getText().toString());
        assertNull(AppRuntime.backend);
    }

    @Test public void providerLoginErrorsShowTheirMessages() throws Exception {
        String[][] cases = {{"1234", "cliente", "", "Informe provedor, usuário e senha."}, {"99", "cliente", "senha123", "Código de provedor não encontrado."},
            {"1234", "cliente", "errada", "Usuário ou senha inválidos no provedor."}, {"1234", "vencido", "senha123", "Seu acesso está vencido. Fale com seu provedor."},
            {"1234", "bloqueado", "senha123", "Seu acesso está vencido ou bloqueado no provedor."}};
        for (String[] c : cases) assertTrue(c[3], Ui.has(Stand.root(Stand.login(c[0], c[1], c[2])), c[3]));
    }

    @Test public void deviceLoginShowsMacAndKeyThenTheRefusal() throws Exception {
        MainActivity activity = Stand.launch(); View root = Stand.root(activity);
        Ui.click(root, "MAC do aparelho");
        String mac = Ui.field(activity, "mac");
        assertTrue(Ui.has(root, mac)); waitFor(root, "Chave: ");
        assertTrue(Ui.text(root, "Chave: ").getText().toString().matches("Chave: \\d{6}"));
        Ui.click(root, "Minha lista está pronta"); waitFor(root, "Aparelho vencido ou bloqueado.");
    }

    @Test public void homeShowsCountsShortcutsAndFirstChannels() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        assertTrue(Ui.has(root, "Provedor Demonstração • 125 canais • 3 filmes • 2 séries"));
        assertTrue(Ui.has(root, "ESPORTE MAX HD")); assertTrue(Ui.has(root, "Variedades 1")); assertFalse(Ui.has(root, "Variedades 2"));
        Ui.click(root, "Jogos e placares"); waitFor(root, "Jogos e placares");
    }

    @Test public void libraryHasCategoriesAccentBlindSearchAndPaging() throws Exception {
        MainActivity activity = Stand.login("1234", "cliente", "senha123"); View root = Stand.root(activity);
        Ui.click(root, "Ao vivo");
        assertTrue(Ui.has(root, "Variedades  120")); assertTrue(Ui.has(root, "Mostrar mais (125)"));
        assertEquals(100, rows(root));
        Ui.click(root, "Mostrar mais"); assertEquals(125, rows(root)); assertFalse(Ui.has(root, "Mostrar mais"));
        Stand.type(root, "Buscar título", "sao PAULO"); Stand.until(() -> !Ui.has(root, "ESPORTE MAX HD"));
        assertTrue(Ui.has(root, "Notícias São Paulo"));
        Ui.click(root, "Filmes"); Ui.click(root, "Ação  2"); assertFalse(Ui.has(root, "Família Trapalhona"));
    }

    @Test public void seriesOpenEpisodesBySeasonAndGoBack() throws Exception {
        View root = Stand.root(Stand.login("1234", "cliente", "senha123"));
        Ui.click(root, "Séries"); Ui.click(root, "Histórias do Vale"); waitFor(root, "← Todas as séries");
        assertTrue(Ui.has(root, "Temporada 1  3")); assertTrue(Ui.has(root, "Temporada 2  2")); assertTrue(Ui.has(root, "Histórias do Vale T2 E2"));
        Ui.click(root, "← Todas as séries"); assertFalse(Ui.has(root, "Histórias do Vale T1 E1")); assertTrue(Ui.has(root, "Noite Sem Fim"));
    }
}
