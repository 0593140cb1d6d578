/*
 * Builds a scrollable vertical list of text lines and buttons describing the current media,
 * rebuilding all of it on each render from the JSON it is given. The owner supplies the current
 * item, the queue, optional details and programmes, and the Actions callbacks. The panel keeps no
 * data between renders, so a favorite toggle or queue change appears only after the owner renders
 * again. Buttons report back through Actions with nothing but the queue index.
 */
package com.beldalio.prime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Side panel of the player's mini preview: what plays, its details or programmes, and the queue. */
final class PreviewPanel extends ScrollView {
    /**
     * favorite answers the list button; select gets the queue position of the pressed entry.
     */
    interface Actions { void favorite(); void select(int index); }

    private final boolean tv;
    private final Actions actions;
    private final LinearLayout content;

    PreviewPanel(Context context, boolean tv, Actions actions) {
        super(context);
        this.tv = tv; this.actions = actions;
        content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Translucent dark rounded background with no border.
        setBackground(box(0xcc11151d, 0));
        // Lets the buttons inside take focus before the scroll view itself, which remote
        // navigation needs.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        addView(content);
    }

    /**
     * Converts dp to pixels by display density, rounded; 12 at density 2.0 gives 24.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * A stroke of 0 means no border; any other value draws a 2dp border in that color.
     */
    private GradientDrawable box(int color, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(10)); if (stroke != 0) d.setStroke(dp(2), stroke); return d; }

    private TextView text(String value, int size, int color, boolean bold) {
        // On TV every size grows by 2; a title of 18 becomes 20.
        TextView t = new TextView(getContext()); t.setText(value); t.setTextSize(tv ? size + 2 : size); t.setTextColor(color);
        // Each line is appended at once, so call order is display order.
        if (bold) t.setTypeface(null, Typeface.BOLD); t.setPadding(0, dp(3), 0, dp(3)); content.addView(t); return t;
    }

    private Button button(String label, int fill, Runnable action) {
        Button b = new Button(getContext()); b.setText(label); b.setAllCaps(false); b.setTextColor(Tokens.TEXT); b.setTextSize(tv ? 14 : 12);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); b.setFocusable(true);
        // Focused buttons get a white border over the same fill; the empty state set goes last
        // because StateListDrawable uses the first matching state.
        StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused}, box(fill, Color.WHITE)); states.addState(new int[]{}, box(fill, 0)); b.setBackground(states);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(6); content.addView(b, params); return b;
    }

    /**
     * Rebuilds the panel. details is the item's JSON (a show's with its episodes); epg holds the
     * next programmes of a live channel; each queue entry selects its own index.
     */
    void render(JSONObject current, JSONArray queue, JSONObject details, JSONArray epg, boolean favorite, boolean loading, int accent) {
        content.removeAllViews();
        // With no current item the panel stays empty and queue is never read.
        if (current == null) return;
        text(current.optString("title", current.optString("name")), 18, Tokens.TEXT, true);
        if (loading) text("Carregando informações…", 12, Tokens.MUTED, false);
        if (details != null) {
            text(details.optString("group"), 13, Tokens.MUTED, false);
            JSONArray episodes = details.optJSONArray("episodes");
            // A series shows its episode count; otherwise a positive season shows season and
            // episode, so season 2, episode 3 gives Temporada 2 • Episódio 3.
            if (episodes != null) text(episodes.length() + " episódios", 13, Tokens.MUTED, false);
            else if (details.optInt("season") > 0) text("Temporada " + details.optInt("season") + " • Episódio " + details.optInt("episode"), 13, Tokens.MUTED, false);
        }
        if (epg != null) {
            text("A seguir", 14, Tokens.TEXT, true);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            long now = System.currentTimeMillis();
            int shown = 0;
            // Shows at most four programmes, skipping non-objects and those that ended before now;
            // a missing end reads as 0 and is always skipped. With eight entries whose first two
            // ended, entries three to six are shown.
            for (int i = 0; i < epg.length() && shown < 4; i++) {
                JSONObject program = epg.optJSONObject(i);
                if (program == null || program.optLong("end") < now) continue;
                text(format.format(new Date(program.optLong("start"))) + " – " + program.optString("title"), 13, Tokens.MUTED, false); shown++;
            }
            // Shown when nothing passed the filter, an empty list included.
            if (shown == 0) text("Programação não disponível.", 13, Tokens.MUTED, false);
        }
        button(favorite ? "♥ Na minha lista" : "♡ Adicionar à minha lista", Tokens.CARD, actions::favorite);
        // Once current is set, queue must not be null.
        if (queue.length() > 0) text("Na fila", 14, Tokens.TEXT, true);
        String key = current.optString("key");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i); if (entry == null) continue;
            // The entry whose key equals the current key gets the play mark and the accent fill;
            // index is copied to a final local for the lambda.
            boolean playing = key.equals(entry.optString("key")); final int index = i;
            button((playing ? "▶ " : "") + entry.optString("title", entry.optString("name")), playing ? accent : Tokens.CARD, () -> actions.select(index));
        }
    }
}
