/*
 * Plays a media item described by the JSON "media" intent extra with ExoPlayer on a SurfaceView,
 * and can step through a queue carried inside that extra. All views are built in code and shared
 * by two layouts: full screen, with an overlay of top bar, transport buttons and seek panel, and a
 * mini preview that places the video beside an information pane. Overlay visibility comes from a
 * ControlVisibility object, polled by the hide runnable. A one-second tick refreshes progress,
 * icon and media session, and reports position to the backend. The player is built in onStart and
 * released in onStop unless picture-in-picture is active.
 */
package com.beldalio.prime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen player with auto-hiding controls and a mini preview mode. */
public final class PlayerActivity extends Activity {

    /**
     * Null until initialize runs from onStart, and null again after onStop or onDestroy release
     * it, so most methods check it before use.
     */
    private ExoPlayer player;
    /**
     * The surface the player renders into; fit() changes its layout size inside stage to apply the
     * aspect ratio and resize mode.
     */
    private SurfaceView video;
    private ImageButton pause, next, previous;
    private ProgressBar buffering;
    /**
     * stage holds the video, subtitles, spinner, overlay and error panel; root is the content
     * view, and in mini mode applyWindowMode moves stage to an absolute frame within it.
     */
    private FrameLayout stage, overlay, root;
    /**
     * top and panel live inside overlay; previewHead and previewFoot are shown only in mini mode.
     */
    private LinearLayout top, panel, errorPanel, previewHead, previewFoot;
    private TextView title, clock, subtitles, error, previewTitle;
    /**
     * Preview pane state rendered by renderInformation. informationGeneration is bumped on each
     * load and in onDestroy so late background results are dropped, and favoriteRevision is bumped
     * by a local favourite toggle so an older load does not overwrite it. accent keeps its default
     * unless the item supplies a valid previewAccent.
     */
    private PreviewPanel information; private boolean previewLoading = false; private boolean previewFavorite = false; private boolean destroyed = false; private int favoriteRevision = 0, informationGeneration = 0; private int accent = 0xffe50914; private JSONObject previewData; private JSONArray previewEpg; private Button expand, externalAction, retryAction; private Future<?> informationTask; private final ExecutorService infoWorker = Executors.newFixedThreadPool(2); private SeekBar seek;
    /** Reproduction queue received with the media extra. */
    private JSONArray queue = new JSONArray();
    /** Mutable JSON is replaced as soon as the next queued item starts. */
    private JSONObject current;
    /**
     * Index into the three labels used by more(): 0 keeps the whole frame visible, 1 fills the
     * stage and lets the video overflow, 2 stretches to the stage; cycled modulo 3.
     */
    private int resize = 0; // fit, fill, stretch
    /**
     * previewOrigin is set only in onCreate and decides whether back returns to mini mode.
     * dragging is true while a finger holds the seek thumb. wantsPlay records the intended play
     * state so initialize and onResume can restore it after the player is paused or rebuilt.
     */
    private boolean tv, miniMode, previewOrigin, dragging = false, autoNext = true, wantsPlay = true; private PlaybackSession mediaSession;
    /**
     * lastSave is wall-clock time of the last periodic save (0 makes the first tick save). resume
     * is the position in ms to seek to when the player is rebuilt. pauseIcon caches the glyph
     * shown; an empty string forces the next updatePause to redraw. ratio is video width over
     * height, 16:9 until the first video size arrives.
     */
    private long lastSave = 0L, resume = 0L; private String pauseIcon = ""; private float ratio = 16f / 9f;
    private final ControlVisibility controls = new ControlVisibility();
    /**
     * Bound to the main looper, so the tick, the hide poll and results posted from the worker
     * threads all touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 200 ms while the controls are visible, letting controls.expire decide when the
     * timeout has passed; it stops rescheduling itself once the controls report hidden.
     */
    private final Runnable hide = new Runnable() { @Override public void run() { controls.expire(SystemClock.uptimeMillis()); renderControls(); if (controls.visible()) handler.postDelayed(this, 200L); } };

    /**
     * Started once from onCreate and removed only by removeCallbacksAndMessages in onDestroy;
     * while the player is null it just reschedules itself.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null) {
                long p = player.getCurrentPosition();
                long duration = player.getDuration();
                if (!dragging) {
                    // Progress is per mille because the bar's max is 1000: position 90 000 ms of 3
                    // 600 000 ms gives 25. A non-positive duration, as with live streams, gives 0,
                    // and the min caps the value at 1000.
                    seek.setProgress(duration > 0L ?
                        (int) Math.min(1000L, p * 1000L / duration) : 0);
                    // Skipped while dragging so the target time written by the seek listener stays
                    // visible; with no known duration a live item shows the position followed by
                    // the live label.
                    clock.setText(time(p) + (duration > 0L ?
                        " / " + time(duration) : (current.optBoolean("live") ?
                        "  •  AO VIVO" : "")));
                }
                // The position is reported at most once per ten seconds of wall-clock time from
                // here; other saves happen on item change, end of playback and lifecycle events.
                updatePause(); updateMediaSession(); if (System.currentTimeMillis() - lastSave > 10_000L) { save(); lastSave = System.currentTimeMillis(); }
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    /**
     * Converts dp to pixels with the display density, e.g. density 2.0 turns dp(11) into 22 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Square icon button drawn with a Glyph. Each click runs the action and then restarts the hide
     * timeout, so controls stay up after use.
     */
    private ImageButton iconButton(final String name, String label, int size, final Runnable action) {
        ImageButton b = new ImageButton(this); b.setImageDrawable(new Glyph(name)); b.setContentDescription(label);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER); b.setPadding(dp(11), dp(11), dp(11), dp(11));
        b.setMinimumWidth(0); b.setMinimumHeight(0); focusable(b);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        b.setOnClickListener(v -> { action.run(); scheduleHide(); }); return b;
    }

    /**
     * Text button with larger type on TV; unlike iconButton, its click does not restart the hide
     * timeout.
     */
    private Button smallButton(String label, final Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        b.setTextSize(tv ? 15 : 12); b.setMinimumHeight(0); b.setMinimumWidth(0);
        b.setPadding(dp(15), dp(7), dp(15), dp(7)); focusable(b);
        b.setOnClickListener(v -> action.run()); return b;
    }

    private TextView text(String value, int size) {
        TextView t = new TextView(this); t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size); return t;
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    /**
     * States are matched in order, so the focused state must be added before the empty catch-all
     * set. Gaining focus counts as interaction and keeps the controls visible while the D-pad
     * moves.
     */
    private void focusable(View v) {
        v.setFocusable(true); StateListDrawable d = new StateListDrawable();
        GradientDrawable focus = background(0xff373e50, 10); focus.setStroke(dp(3), Color.WHITE);
        d.addState(new int[]{android.R.attr.state_focused}, focus);
        d.addState(new int[]{}, background(0x991b202a, 10)); v.setBackground(d);
        v.setOnFocusChangeListener((view, has) -> { if (has) scheduleHide(); });
    }

    /**
     * Layout mode is chosen before super.onCreate: a saved bundle wins over the intent extra, so
     * recreation keeps the mode the user last picked.
     */
    @Override public void onCreate(Bundle saved) {
        boolean fromPreview = getIntent().getBooleanExtra("mini_preview", false);
        previewOrigin = fromPreview;
        miniMode = saved != null ? saved.getBoolean("miniMode", fromPreview) : fromPreview;
        tv = DeviceMode.tv(this);
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(saved);
        UiChrome.back(this, this::onBackPressed);
        UiChrome.immersive(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(Color.BLACK);
        lockLandscape();
        try {
            // A missing or malformed extra throws into the catch below, which finishes the
            // activity. The queue is detached from current so the item object passed to the
            // backend and saved does not carry the whole list.
            current = new JSONObject(getIntent().getStringExtra("media"));
            queue = current.optJSONArray("queue");
            if (queue == null) queue = new JSONArray();
            current.remove("queue");
            // After recreation the saved key picks the matching queue entry, copied through a
            // toString round trip; if no entry matches, the launch item stays current.
            if (saved != null && saved.containsKey("currentKey")) {
                String key = saved.getString("currentKey");
                for (int i = 0; i < queue.length(); i++) {
                    if (key.equals(queue.optJSONObject(i).optString("key"))) {
                        current = new JSONObject(queue.getJSONObject(i).toString());
                        break;
                    }
                }
            }
            // A restored position beats the item's own stored position; both are in milliseconds.
            resume = saved != null ? saved.getLong("position") : current.optLong("position", 0L);
            if (AppRuntime.backend != null) {
                // Auto-advance stays on when the backend is absent, the preferences object is
                // missing or the flag is unset.
                JSONObject preferences = ((JSONObject) AppRuntime.backend.call("state", new JSONObject()))
                    .optJSONObject("preferences");
                autoNext = preferences == null || preferences.optBoolean("autoNext", true);
            }
        } catch (Exception ignored) {
            finish();
            return;
        }
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        root.setOnClickListener(v -> toggleControls());
        setContentView(root);
        stage = new FrameLayout(this); stage.setBackgroundColor(Color.BLACK);
        stage.setContentDescription("Prévia do vídeo à direita");
        // Only on TV can the stage itself take focus, which lets the remote land on the mini video
        // frame; children still get focus first, and each focus change redraws the frame border.
        stage.setFocusable(tv);
        stage.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        stage.setOnFocusChangeListener((v, has) -> videoBorder());
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        video = new SurfaceView(this); video.setContentDescription("Vídeo. Toque para mostrar os controles.");
        video.setFocusable(false);
        video.setOnClickListener(v -> toggleControls());
        stage.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // Subtitle text comes from onCues rather than a player view; renderControls raises its
        // bottom margin while the seek panel is shown.
        subtitles = text("", 18); subtitles.setGravity(Gravity.CENTER);
        subtitles.setShadowLayer(3f, 1f, 2f, Color.BLACK);
        FrameLayout.LayoutParams subtitleParameters = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        subtitleParameters.setMargins(dp(35), 0, dp(35), dp(24));
        stage.addView(subtitles, subtitleParameters);
        buffering = new ProgressBar(this);
        stage.addView(buffering, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        buffering.setVisibility(View.GONE);
        overlay = new FrameLayout(this); overlay.setContentDescription("Controles do vídeo");
        overlay.setBackgroundColor(0x15000000);
        // A tap on the overlay's empty area hides the controls at once; its buttons consume their
        // own clicks.
        overlay.setOnClickListener(v -> { controls.dismiss(); renderControls(); });
        stage.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(5), dp(12), dp(8));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xda000000, 0}));
        top.addView(iconButton("back", "Voltar", 44, this::onBackPressed));
        title = text(current.optString("title", current.optString("name", "Reproduzindo")), tv ? 18 : 14);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(10), 0, dp(10), 0);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Button popUp = smallButton("PopUp", this::pip); popUp.setContentDescription("PopUp");
        top.addView(popUp, new LinearLayout.LayoutParams(dp(78), dp(38)));
        // PopUp is offered only on API 26 and later, and only when the device reports the
        // picture-in-picture feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            popUp.setVisibility(View.GONE);
        top.addView(iconButton("more", "Mais opções do player", 44, this::more));
        overlay.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, dp(62), Gravity.TOP));

        LinearLayout center = new LinearLayout(this); center.setGravity(Gravity.CENTER);
        center.addView(previous = iconButton("previous", "Anterior", 44, () -> move(-1)));
        ImageButton rewind = iconButton("rewind", "Voltar 10 segundos", 48, () -> jump(-10_000L));
        center.addView(rewind);
        pause = iconButton("pause", "Pausar", 64, this::togglePlayback);
        LinearLayout.LayoutParams pauseParameters = new LinearLayout.LayoutParams(dp(64), dp(64));
        pauseParameters.setMargins(dp(22), 0, dp(22), 0);
        center.addView(pause, pauseParameters);
        ImageButton forward = iconButton("forward", "Avançar 10 segundos", 48, () -> jump(10_000L));
        center.addView(forward);
        center.addView(next = iconButton("next", "Próximo", 44, () -> move(1)));
        // Live items get no ±10 s buttons, and further down no seek bar.
        if (current.optBoolean("live")) { rewind.setVisibility(View.GONE); forward.setVisibility(View.GONE); }
        overlay.addView(center, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(70), Gravity.CENTER));

        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(25), dp(12), dp(25), dp(8));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xed000000, 0}));
        clock = text("Carregando…", 11);
        panel.addView(clock);
        // A range of 0–1000 gives per-mille resolution; a key increment of 10 moves 1% per D-pad
        // step.
        seek = new SeekBar(this); seek.setMax(1000);
        seek.setPadding(dp(1), 0, dp(1), 0);
        seek.setProgressTintList(ColorStateList.valueOf(0xfff4f4f5));
        seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seek.setContentDescription("Posição do vídeo");
        panel.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));
        if (current.optBoolean("live")) seek.setVisibility(View.GONE);
        seek.setKeyProgressIncrement(10);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Example: duration 600 000 ms and progress 250 give target 150 000 ms, shown as
            // "2:30". While dragging only the clock previews the target; key-driven changes seek
            // immediately.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null && player.getDuration() > 0L) {
                    long target = player.getDuration() * progress / 1000L;
                    clock.setText(time(target));
                    if (!dragging) { player.seekTo(target); scheduleHide(); }
                }
            }

            // Holding keeps the controls on screen for as long as the thumb is held.
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; controls.hold(); }

            // The final seek uses the bar's progress at release, and the timeout restarts from
            // that moment.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null && player.getDuration() > 0L)
                    player.seekTo(player.getDuration() * bar.getProgress() / 1000L);
                controls.release(SystemClock.uptimeMillis());
                scheduleHide();
            }
        });
        overlay.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(24), dp(18), dp(24), dp(18));
        errorPanel.setBackground(background(0xed11151d, 14));
        error = text("", 13); error.setGravity(Gravity.CENTER);
        errorPanel.addView(error);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        retryAction = smallButton("Tentar novamente", this::retry);
        externalAction = smallButton("Player externo", this::external);
        LinearLayout.LayoutParams actionParameters = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        actionParameters.setMargins(dp(7), dp(15), dp(7), 0);
        actions.addView(retryAction, actionParameters);
        actions.addView(externalAction, actionParameters);
        errorPanel.addView(actions);
        FrameLayout.LayoutParams errorParameters = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        errorParameters.setMargins(dp(35), dp(55), dp(35), dp(40));
        stage.addView(errorPanel, errorParameters);
        errorPanel.setVisibility(View.GONE);
        // Any change to the stage's bounds, including those made by applyWindowMode, recomputes
        // the video size.
        stage.addOnLayoutChangeListener((v, left, topEdge, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
        buildPreviewChrome();
        // applyWindowMode() runs when a root layout changes the root's size. It sets params and
        // backgrounds that request another layout, so running it on every layout would loop.
        root.addOnLayoutChangeListener((v, left, topEdge, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left != oldRight - oldLeft || bottom - topEdge != oldBottom - oldTop) applyWindowMode(); });
        // At this point root has no size yet, so the mini geometry falls back to display metrics.
        applyWindowMode();
        loadPreviewInformation();
        updateQueueButtons();
        renderControls();
        // On TV in mini mode the initial focus goes to the full-screen button.
        if (tv && miniMode) expand.requestFocus();
        handler.post(tick);
    }

    private void buildPreviewChrome() {
        // Only an exact #rrggbb string replaces the default accent; any other value is ignored.
        try { String hex = current.optString("previewAccent"); if (hex.matches("#[a-fA-F0-9]{6}")) accent = Color.parseColor(hex); } catch (Exception ignored) {}
        previewHead = new LinearLayout(this); previewHead.setGravity(Gravity.CENTER_VERTICAL); previewHead.setPadding(dp(6), 0, dp(6), 0);
        previewHead.addView(iconButton("back", "Voltar ao catálogo", 40, this::finish));
        previewTitle = text("PRIME 26  ·  PRÉVIA", tv ? 19 : 14); previewTitle.setSingleLine(true); previewTitle.setEllipsize(TextUtils.TruncateAt.END); previewTitle.setPadding(dp(12), 0, 0, 0);
        previewHead.addView(previewTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); root.addView(previewHead, new FrameLayout.LayoutParams(MATCH_PARENT, dp(48), Gravity.TOP));
        // The pane's callbacks route the favourite toggle and queue selection back into this
        // activity.
        information = new PreviewPanel(this, tv, new PreviewPanel.Actions() { @Override public void favorite() { togglePreviewFavorite(); } @Override public void select(int index) { selectQueue(index); } }); root.addView(information, new FrameLayout.LayoutParams(dp(250), MATCH_PARENT));

        previewFoot = new LinearLayout(this); previewFoot.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); previewFoot.setPadding(0, dp(4), 0, dp(4));
        Button options = smallButton("Opções", this::more); options.setContentDescription("Opções da prévia");
        previewFoot.addView(options, new LinearLayout.LayoutParams(0, dp(44), 1f));
        expand = smallButton("Tela cheia", () -> setMini(false)); expand.setTextColor(Color.WHITE); expand.setContentDescription("Abrir em tela cheia");
        LinearLayout.LayoutParams expandParameters = new LinearLayout.LayoutParams(0, dp(44), 1f); expandParameters.leftMargin = dp(10);
        previewFoot.addView(expand, expandParameters); root.addView(previewFoot, new FrameLayout.LayoutParams(MATCH_PARENT, dp(54)));
        // The full-screen button is filled with the accent, outlined in white when focused, with
        // text that is black when the accent's luminance is above 0.5 and white otherwise.
        StateListDrawable focus = new StateListDrawable(); GradientDrawable activeFocus = background(accent, 9); activeFocus.setStroke(dp(3), Color.WHITE); focus.addState(new int[]{android.R.attr.state_focused}, activeFocus); focus.addState(new int[]{}, background(accent, 9)); expand.setBackground(focus); expand.setTextColor(Color.luminance(accent) > .5f ? Color.BLACK : Color.WHITE);
    }

    /**
     * Controls are dismissed before the layout switch. On TV, entering mini mode focuses the
     * full-screen button, while leaving it reveals the controls and focuses pause so the remote
     * has a target.
     */
    private void setMini(boolean enabled) { miniMode = enabled; controls.dismiss(); lockLandscape(); applyWindowMode(); renderControls(); if (tv) { if (enabled) expand.requestFocus(); else { controls.reveal(SystemClock.uptimeMillis()); renderControls(); pause.requestFocus(); scheduleHide(); } } }
    /**
     * Places a child of root at an absolute top-left position through margins. It returns early
     * when nothing changed, because setting params always requests a new layout pass.
     */
    private void frame(View v, int left, int top, int width, int height) { FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams(); if (p.width == width && p.height == height && p.leftMargin == left && p.topMargin == top && p.gravity == (Gravity.TOP | Gravity.LEFT)) return; FrameLayout.LayoutParams n = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT); n.leftMargin = left; n.topMargin = top; v.setLayoutParams(n); }
    /**
     * Returns until buildPreviewChrome has created the pane. The window is forced opaque black at
     * full size, and the preview chrome and top bar are toggled against each other.
     */
    private void applyWindowMode() { if (root == null || information == null) return; Window w = getWindow(); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setBackgroundDrawable(new ColorDrawable(Color.BLACK)); w.setLayout(MATCH_PARENT, MATCH_PARENT); previewHead.setVisibility(miniMode ? View.VISIBLE : View.GONE); previewFoot.setVisibility(miniMode ? View.VISIBLE : View.GONE); information.setVisibility(miniMode ? View.VISIBLE : View.GONE); top.setVisibility(miniMode ? View.GONE : View.VISIBLE);
        // Example on a phone at density 2 with a 1920×1080 root: margins 32 and 20, content top
        // 124, available height 936. The pane gets round(1824 × 0.36) = 657, leaving a width limit
        // of 1167. Video height is min(round(1167 × 9/16) = 656, 936 − 108 − 16 = 812) = 656.
        if (miniMode) { DisplayMetrics metrics = getResources().getDisplayMetrics(); int screenWidth = root.getWidth() > 0 ? root.getWidth() : Math.max(metrics.widthPixels, metrics.heightPixels); int screenHeight = root.getHeight() > 0 ? root.getHeight() : Math.min(metrics.widthPixels, metrics.heightPixels); int frameMargin = tv ? Math.round(screenWidth * .045f) : dp(16), verticalMargin = tv ? Math.round(screenHeight * .045f) : dp(10), toolbarHeight = dp(tv ? 54 : 44), contentPadding = dp(tv ? 24 : 16), controlsHeight = dp(tv ? 62 : 54), contentTop = verticalMargin + toolbarHeight + dp(8), availableHeight = Math.max(dp(100), screenHeight - contentTop - verticalMargin); int paneWidth = Math.round((screenWidth - frameMargin * 2 - contentPadding) * .36f), videoWidthLimit = screenWidth - frameMargin * 2 - contentPadding - paneWidth, videoHeight = Math.max(dp(70), Math.min(Math.round(videoWidthLimit * 9f / 16f), availableHeight - controlsHeight - dp(8)));
            // Continuing the example: width min(1167, round(656 × 16/9) = 1166) = 1166, left 32 +
            // 657 + 32 + 0 = 721, top 124 + (936 − 656 − 124) / 2 = 202.
            int videoWidth = Math.min(videoWidthLimit, Math.round(videoHeight * 16f / 9f)), videoLeft = frameMargin + paneWidth + contentPadding + (videoWidthLimit - videoWidth) / 2, videoTop = contentTop + Math.max(0, (availableHeight - videoHeight - controlsHeight - dp(8)) / 2);
            // The footer sits 8 dp below the video with the same left edge and width.
            frame(previewHead, frameMargin, verticalMargin, screenWidth - frameMargin * 2, toolbarHeight); frame(information, frameMargin, contentTop, paneWidth, availableHeight); frame(stage, videoLeft, videoTop, videoWidth, videoHeight); frame(previewFoot, videoLeft, videoTop + videoHeight + dp(8), videoWidth, controlsHeight); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff080b11, 0xff172032}));
        } else { frame(stage, 0, 0, MATCH_PARENT, MATCH_PARENT); root.setBackgroundColor(Color.BLACK); }
        // The external-player action is hidden in mini mode and the error panel's margins shrink
        // to fit the small frame. fit is posted so it runs after the new stage size is laid out.
        videoBorder(); updateQueueButtons(); externalAction.setVisibility(miniMode ? View.GONE : View.VISIBLE); FrameLayout.LayoutParams errorParameters = (FrameLayout.LayoutParams) errorPanel.getLayoutParams(); int inset = miniMode ? 8 : 35; errorParameters.setMargins(dp(inset), dp(miniMode ? 8 : 55), dp(inset), dp(miniMode ? 8 : 40)); errorPanel.setLayoutParams(errorParameters); stage.post(this::fit); }
    private void renderInformation() { if (information != null) information.render(current, queue, previewData, previewEpg, previewFavorite, previewLoading, accent); }
    /**
     * Runs only for preview launches. It cancels the previous task, bumps the generation and shows
     * a loading state at once. The worker reads favourites of the selected profile, defaulting to
     * "principal", and fetches EPG for live items or details otherwise. Any failure leaves nulls.
     * The posted result applies only if the activity is alive, the generation is unchanged and the
     * same key is still playing. The favourite flag applies only if no local toggle happened
     * meanwhile.
     */
    private void loadPreviewInformation() { if (!previewOrigin) return; if (informationTask != null) informationTask.cancel(true); final int generation = ++informationGeneration, revision = favoriteRevision; final JSONObject item = current.optJSONObject("previewItem"); previewData = null; previewEpg = null; previewLoading = true; renderInformation(); if (AppRuntime.backend == null || item == null) { previewLoading = false; renderInformation(); return; } final String expected = current.optString("key"); final JSONObject context = current; informationTask = infoWorker.submit(() -> { JSONObject loadedData = null; JSONArray loadedEpg = null; boolean favorite = false; try { AppRuntime.backend.play(context); JSONObject state = (JSONObject) AppRuntime.backend.call("state", new JSONObject()); JSONObject profiles = state.optJSONObject("byProfile"), profile = profiles == null ? null : profiles.optJSONObject(state.optString("selected", "principal")); JSONArray values = profile == null ? null : profile.optJSONArray("favorites"); if (values != null) for (int i = 0; i < values.length(); i++) favorite |= item.optString("key").equals(values.getJSONObject(i).optString("key")); if (context.optBoolean("live")) loadedEpg = (JSONArray) AppRuntime.backend.call("epg", new JSONObject().put("id", context.optString("id"))); else loadedData = (JSONObject) AppRuntime.backend.call("details", new JSONObject().put("kind", item.optString("kind")).put("id", item.optString("id"))); } catch (Exception ignored) {} final JSONObject details = loadedData; final JSONArray programs = loadedEpg; final boolean loadedFavorite = favorite; handler.post(() -> { if (!destroyed && !isFinishing() && generation == informationGeneration && expected.equals(current.optString("key"))) { previewData = details; previewEpg = programs; if (favoriteRevision == revision) previewFavorite = loadedFavorite; previewLoading = false; renderInformation(); } }); }); }
    /**
     * Flips the flag locally after the backend call and bumps favoriteRevision so an in-flight
     * load keeps this value; any exception shows a failure toast instead.
     */
    private void togglePreviewFavorite() { if (AppRuntime.backend == null) return; try { AppRuntime.backend.play(current); JSONObject item = current.optJSONObject("previewItem"); if (item == null) return; AppRuntime.backend.call("favorite", new JSONObject().put("item", item)); favoriteRevision++; previewFavorite = !previewFavorite; renderInformation(); Toast.makeText(this, previewFavorite ? "Adicionado à minha lista" : "Removido da minha lista", Toast.LENGTH_SHORT).show(); } catch (Exception ignored) { Toast.makeText(this, "Não foi possível alterar a minha lista.", Toast.LENGTH_SHORT).show(); } }
    /**
     * In mini mode the stage gets a thin translucent outline, drawn 2 dp and white while it holds
     * focus; full screen has no outline.
     */
    private void videoBorder() { if (stage == null) return; if (miniMode) { GradientDrawable border = background(Color.TRANSPARENT, 0); border.setStroke(dp(stage.hasFocus() ? 2 : 1), stage.hasFocus() ? Color.WHITE : 0x3dffffff); stage.setForeground(border); } else stage.setForeground(null); }
    private void openDetails() { JSONObject item = current.optJSONObject("previewItem"); if (item != null) { setResult(RESULT_OK, new Intent().putExtra("details", item.toString())); finish(); } }
    /**
     * A preview launch in full screen goes back to mini mode first; otherwise, or in
     * picture-in-picture, back behaves normally.
     */
    @Override public void onBackPressed() { if (previewOrigin && !miniMode && !inPip()) setMini(true); else super.onBackPressed(); }

    @Override public void onConfigurationChanged(Configuration configuration) {
        // Layout is skipped in picture-in-picture so the tiny window keeps the full-screen
        // arrangement.
        super.onConfigurationChanged(configuration); if (!inPip()) applyWindowMode();
    }

    private void updateMediaSession() { if (mediaSession != null) mediaSession.update(player, current.optString("name"), current.optBoolean("live")); }
    /**
     * Created once per player lifetime and released with it in onStop. The callbacks mirror the
     * on-screen actions, with play and pause also recording wantsPlay; seeks are clamped at 0 and
     * ignored for live items.
     */
    private void createMediaSession() { if (mediaSession != null) return; mediaSession = new PlaybackSession(this, handler, new MediaSession.Callback() { @Override public void onPlay() { if (player != null) { player.play(); wantsPlay = true; updatePause(); updateMediaSession(); } } @Override public void onPause() { if (player != null) { player.pause(); wantsPlay = false; updatePause(); updateMediaSession(); } } @Override public void onStop() { finish(); } @Override public void onSeekTo(long position) { if (player != null && !current.optBoolean("live")) player.seekTo(Math.max(0, position)); } @Override public void onFastForward() { jump(10_000L); } @Override public void onRewind() { jump(-10_000L); } @Override public void onSkipToNext() { move(1); } @Override public void onSkipToPrevious() { move(-1); } }); }

    /** Handles media buttons and Android TV remote keys. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys are handled on every device, while other keys are intercepted only on TV and
        // only on key down.
        final int code = event.getKeyCode();
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        final boolean media = code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE || code == KeyEvent.KEYCODE_MEDIA_STOP
                || code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if (!media) {
            if (tv && down) {
                View focusedView = root == null ? null : root.findFocus();
                // Menu opens the options dialog once per press; repeats are consumed without
                // reopening it.
                if (code == KeyEvent.KEYCODE_MENU) {
                    if (event.getRepeatCount() == 0) more();
                    return true;
                }
                // The four D-pad direction codes are consecutive, so one range check covers up,
                // down, left and right.
                final boolean navigation = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT;
                final boolean confirm = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
                // In mini mode, only keys pressed while focus is inside the stage reveal the
                // controls; elsewhere the D-pad moves focus through the pane as usual.
                final boolean miniStageFocused = !miniMode || (focusedView != null && isDescendant(stage, focusedView));
                // The first key press while the controls are hidden only reveals them.
                if ((navigation || confirm) && errorPanel.getVisibility() != View.VISIBLE && !controls.visible() && miniStageFocused) {
                    controls.reveal(SystemClock.uptimeMillis());
                    renderControls();
                    pause.requestFocus();
                    // The revealing press also acts: centre toggles playback on its first press,
                    // left and right jump 10 s, up and down only reveal.
                    if (confirm && event.getRepeatCount() == 0) togglePlayback();
                    else if (code == KeyEvent.KEYCODE_DPAD_LEFT) jump(-10_000L);
                    else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) jump(10_000L);
                    scheduleHide();
                    return true;
                }
                // With controls visible, navigation only restarts the timeout and then goes
                // through normal focus handling.
                if (navigation || confirm) scheduleHide();
            }
            return super.dispatchKeyEvent(event);
        }
        // Each media key acts once per press, and releases and repeats are swallowed. Stop is the
        // only code left for the final else, so it finishes the activity.
        if (down && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback();
            else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) { if (player != null) { player.play(); wantsPlay = true; } }
            else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (player != null) { player.pause(); wantsPlay = false; } }
            else if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) jump(10_000L);
            else if (code == KeyEvent.KEYCODE_MEDIA_REWIND) jump(-10_000L);
            else if (code == KeyEvent.KEYCODE_MEDIA_NEXT) move(1);
            else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) move(-1);
            else finish();
            updatePause(); updateMediaSession();
        }
        // Media keys are always consumed here.
        return true;
    }

    /**
     * Walks up the parent chain of view and reports whether parent is reached; a view counts as
     * its own descendant.
     */
    private boolean isDescendant(ViewGroup parent, View view) {
        if (parent == view) return true;
        ViewParent current = view.getParent();
        while (current != null) { if (current == parent) return true; current = current.getParent(); }
        return false;
    }

    /**
     * Sensor landscape lets the screen follow either landscape orientation while staying out of
     * portrait.
     */
    private void lockLandscape() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
    /**
     * Picture-in-picture only exists from API 26, so older versions always report false.
     */
    private boolean inPip() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode(); }

    /**
     * Does nothing while a player exists or without a current item, which makes repeated onStart
     * calls harmless.
     */
    private void initialize() {
        if (current == null || player != null) return;
        createMediaSession();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("PRIME-TV/2.4.1").setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(20_000).setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(this, http);
        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
        player.setVideoSurfaceView(video);
        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Playback pauses when audio is about to become noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Portuguese audio and subtitle tracks are preferred when the stream offers them.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setPreferredAudioLanguage("pt").setPreferredTextLanguage("pt").build());

        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize size) {
                // The ratio includes the pixel aspect: 1440×1080 with pixels 4/3 wide gives
                // 1920/1080 ≈ 1.78. Zero heights keep the previous ratio.
                if (size.height > 0) ratio = size.width * size.pixelWidthHeightRatio / size.height;
                fit();
            }

            @Override public void onPlaybackStateChanged(int state) {
                // The spinner shows only while buffering outside picture-in-picture, and is hidden
                // in every other state.
                buffering.setVisibility(state == Player.STATE_BUFFERING && !inPip()
                    ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_READY) {
                    errorPanel.setVisibility(View.GONE);
                    // Seeking is enabled only when the item is not live and the player reports it
                    // seekable.
                    seek.setEnabled(!current.optBoolean("live") && player.isCurrentMediaItemSeekable());
                }
                // At the end the position is saved, then the next queue item starts if
                // auto-advance is on; otherwise the button shows play again.
                if (state == Player.STATE_ENDED) {
                    save();
                    if (autoNext && hasNext()) move(1);
                    else { wantsPlay = false; updatePause(); }
                }
            }

            // Joins the text of every cue with newlines; an empty group clears the subtitle line.
            @Override public void onCues(CueGroup group) {
                StringBuilder text = new StringBuilder();
                for (Cue item : group.cues) {
                    if (item.text != null) {
                        if (text.length() > 0) text.append('\n');
                        text.append(item.text);
                    }
                }
                subtitles.setText(text.toString());
            }

            // Shows the error panel with retry and external-player actions, hides the controls
            // and, on TV, focuses retry; in picture-in-picture the panel stays hidden.
            @Override public void onPlayerError(PlaybackException exception) {
                buffering.setVisibility(View.GONE);
                error.setText("Não foi possível reproduzir este conteúdo.\nConfira a conexão ou tente outro player.");
                errorPanel.setVisibility(inPip() ? View.GONE : View.VISIBLE);
                controls.dismiss(); renderControls(); if (tv && !inPip()) retryAction.requestFocus();
            }
        });
        // The resume seek is issued before prepare, and only for non-live items.
        player.setMediaItem(MediaItem.fromUri(current.optString("url")));
        if (resume > 0L && !current.optBoolean("live")) player.seekTo(resume);
        player.prepare();
        // The restored intention decides whether playback starts on its own.
        player.setPlayWhenReady(wantsPlay);
        updateQueueButtons(); updatePause();
    }

    /** Central player action shared by tap, D-pad centre and media buttons. */
    private void togglePlayback() {
        // An ended item restarts from 0; otherwise the play-when-ready flag is flipped, keeping
        // wantsPlay in step.
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0L); player.play(); wantsPlay = true;
        } else if (player.getPlayWhenReady()) {
            player.pause(); wantsPlay = false;
        } else { player.play(); wantsPlay = true; }
        updatePause();
    }

    /**
     * Treats an ended item as not playing, so the button offers play at the end; the drawable is
     * replaced only when the icon name changes.
     */
    private void updatePause() {
        if (player == null || pause == null) return;
        boolean playing = player.getPlayWhenReady()
            && player.getPlaybackState() != Player.STATE_ENDED;
        String action = playing ? "pause" : "play";
        if (!action.equals(pauseIcon)) {
            pauseIcon = action; pause.setImageDrawable(new Glyph(action));
            pause.setContentDescription(playing ? "Pausar" : "Reproduzir");
        }
    }

    /**
     * Moves by the offset, clamped at 0, and only when the current item is seekable.
     */
    private void jump(long offset) {
        if (player != null && player.isCurrentMediaItemSeekable())
            player.seekTo(Math.max(0L, player.getCurrentPosition() + offset));
    }

    /**
     * controls.touch decides whether a tap shows or hides them; taps are ignored in
     * picture-in-picture.
     */
    private void toggleControls() { if (inPip()) return; controls.touch(SystemClock.uptimeMillis()); renderControls(); scheduleHide(); }
    /**
     * The overlay is never shown in picture-in-picture. Subtitles move to 85 dp above the bottom
     * while controls are up and back to 24 dp otherwise; params are set only on change to avoid
     * extra layout passes.
     */
    private void renderControls() { if (overlay == null) return; boolean show = controls.visible() && !inPip(); overlay.setVisibility(show ? View.VISIBLE : View.GONE); FrameLayout.LayoutParams subtitleParameters = (FrameLayout.LayoutParams) subtitles.getLayoutParams(); int desiredBottom = dp(show ? 85 : 24); if (subtitleParameters.bottomMargin != desiredBottom) { subtitleParameters.bottomMargin = desiredBottom; subtitles.setLayoutParams(subtitleParameters); } }

    /**
     * Records the interaction and restarts the 200 ms poll; when the controls are hidden no poll
     * is queued.
     */
    private void scheduleHide() {
        controls.interact(SystemClock.uptimeMillis());
        handler.removeCallbacks(hide);
        if (controls.visible()) handler.postDelayed(hide, 200L);
    }

    /**
     * Example with a 1920×1080 stage and ratio 2.39. Mode 0: 1.78 < 2.39, so width 1920 and height
     * round(1920 / 2.39) = 803, letterboxed. Mode 1: 1.78 > 2.39 is false, so height 1080 and
     * width round(1080 × 2.39) = 2581, centred and overflowing the stage. Mode 2: exactly
     * 1920×1080.
     */
    private void fit() {
        // Returns until the stage has a real size; the layout listener calls it again once it
        // does.
        if (video == null || stage.getWidth() < 1 || stage.getHeight() < 1) return;
        int availableWidth = stage.getWidth(), availableHeight = stage.getHeight(), width, height;
        if (resize == 2) { width = availableWidth; height = availableHeight; }
        else {
            boolean fillBox = resize == 0 ? availableWidth / (float) availableHeight < ratio
                : availableWidth / (float) availableHeight > ratio;
            height = fillBox ? Math.round(availableWidth / ratio) : availableHeight;
            width = fillBox ? availableWidth : Math.round(availableHeight * ratio);
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) video.getLayoutParams();
        if (p.width != width || p.height != height) {
            p.width = width; p.height = height; p.gravity = Gravity.CENTER;
            video.setLayoutParams(p);
        }
    }

    /**
     * Keeps the controls up while a dialog is open and restarts the timeout when it is dismissed.
     */
    private void showDialog(AlertDialog dialog) {
        controls.hold();
        dialog.setOnDismissListener(done -> { controls.release(SystemClock.uptimeMillis()); scheduleHide(); });
        dialog.show();
    }

    /**
     * The clicked position maps to the option order: 0 audio, 1 subtitles, 2 speed, 3 screen mode,
     * 4 reconnect, 5 external player.
     */
    private void more() {
        String[] modes = {"Ajustar", "Preencher", "Esticar"};
        String[] options = {"Áudio", "Legendas", "Velocidade", "Tela · " + modes[resize],
            "Tentar reconectar", "Player externo"};
        showDialog(new AlertDialog.Builder(this).setTitle("Opções do vídeo")
            .setItems(options, (dialog, which) -> {
                if (which == 0) tracks(C.TRACK_TYPE_AUDIO);
                else if (which == 1) tracks(C.TRACK_TYPE_TEXT);
                else if (which == 2) speed();
                else if (which == 3) {
                    // Cycles 0 → 1 → 2 → 0 and refits at once; the dialog label reads the new mode
                    // the next time it opens.
                    resize = (resize + 1) % 3; fit();
                    Toast.makeText(this, new String[]{"Ajustar à tela", "Preencher a tela", "Esticar"}[resize],
                        Toast.LENGTH_SHORT).show();
                } else if (which == 4) retry();
                else external();
            }).setNegativeButton("Fechar", null).create());
    }

    /** Builds a language-labelled audio/subtitle selector. */
    private void tracks(int trackType) {
        // labels and actions are parallel lists, so the clicked position runs the matching action.
        // The first entry disables subtitles for text, while for audio it clears overrides and
        // leaves the type enabled.
        if (player == null) return;
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        labels.add(trackType == C.TRACK_TYPE_TEXT ? "Desativar" : "Automático");
        actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
            .buildUpon().clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT).build()));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index++) {
                // Unsupported tracks are skipped, and the fallback "Faixa n" name uses the track's
                // position within its group plus one.
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                // The language code is shown in Brazilian Portuguese, so "en" becomes "inglês"; a
                // track label wins over it, and a known channel count is appended, e.g. "inglês •
                // 6 canais".
                String language = format.language == null ? "Faixa " + (index + 1)
                    : new Locale(format.language).getDisplayLanguage(new Locale("pt", "BR"));
                String channels = format.channelCount > 0 ? " • " + format.channelCount + " canais" : "";
                labels.add((format.label == null ? language : format.label) + channels);
                final int selected = index;
                // Picking a track re-enables the type and replaces any earlier override with one
                // pinned to this track.
                actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(trackType, false)
                    .clearOverridesOfType(trackType)
                    .addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(), selected)).build()));
            }
        }
        showDialog(new AlertDialog.Builder(this)
            .setTitle(trackType == C.TRACK_TYPE_AUDIO ? "Áudio" : "Legendas")
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                if (player != null) actions.get(which).run();
            }).setNegativeButton("Fechar", null).create());
    }

    /**
     * items and values are parallel arrays, so the clicked position picks the matching speed.
     */
    private void speed() {
        if (player == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Velocidade");
        String[] items = {"0,5×", "0,75×", "Normal", "1,25×", "1,5×", "2×"};
        float[] values = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        showDialog(builder.setItems(items, (dialog, which) -> {
            if (player != null) player.setPlaybackSpeed(values[which]);
        }).create());
    }

    /**
     * Hides the error panel, prepares the current item again and plays; without a player it does
     * nothing.
     */
    private void retry() {
        if (player != null) {
            errorPanel.setVisibility(View.GONE);
            player.prepare();
            player.play();
            wantsPlay = true;
        }
    }

    /**
     * Leaves mini mode first so the full-screen layout enters picture-in-picture at a fixed 16:9
     * ratio. A refused request or an exception leaves the activity as is and shows a toast.
     */
    private void pip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (miniMode) setMini(false);
            controls.dismiss(); renderControls();
            try {
                lockLandscape();
                if (!enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).build())) {
                    lockLandscape();
                    Toast.makeText(this, "Ative a permissão de PopUp nas configurações do Android.",
                        Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
                lockLandscape();
                Toast.makeText(this, "Este aparelho não permite PopUp.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Entering hides controls, subtitles, spinner and error panel; leaving restores subtitles,
     * re-locks landscape and restores immersive mode.
     */
    @Override public void onPictureInPictureModeChanged(boolean active, Configuration newConfig) {
        super.onPictureInPictureModeChanged(active, newConfig);
        controls.dismiss(); renderControls(); subtitles.setVisibility(active ? View.GONE : View.VISIBLE);
        buffering.setVisibility(View.GONE);
        if (active) errorPanel.setVisibility(View.GONE); else { lockLandscape(); UiChrome.immersive(this); }
    }

    /**
     * Matches the current item by "key"; -1 means it is not in the queue, which hides both queue
     * buttons.
     */
    private int queueIndex() {
        String key = current.optString("key");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject value = queue.optJSONObject(i);
            if (value != null && value.optString("key").equals(key)) return i;
        }
        return -1;
    }

    /**
     * With a queue of 3, index 1 has a next item and index 2 does not.
     */
    private boolean hasNext() { int i = queueIndex(); return i >= 0 && i + 1 < queue.length(); }

    /**
     * Both buttons are hidden in mini mode.
     */
    private void updateQueueButtons() {
        int i = queueIndex();
        previous.setVisibility(!miniMode && i > 0 ? View.VISIBLE : View.GONE);
        next.setVisibility(!miniMode && i >= 0 && i + 1 < queue.length() ? View.VISIBLE : View.GONE);
    }

    /**
     * Steps relative to the current index: when the item is outside the queue, move(1) selects
     * entry 0 and move(-1) asks for -2, which is ignored.
     */
    private void move(int direction) { selectQueue(queueIndex() + direction); }
    /** Switches playback to the queue entry at the given index. */
    private void selectQueue(int index) {
        // The backend's play result, when a backend exists, replaces the queue entry. The previous
        // item is saved before current is swapped, and the cached icon is cleared so the button
        // redraws. The existing player is reused; otherwise initialize builds one.
        if (index < 0 || index >= queue.length()) return;
        try {
            JSONObject value = queue.getJSONObject(index);
            if (AppRuntime.backend != null) value = AppRuntime.backend.play(value);
            save(); current = value;
            title.setText(value.optString("title", value.optString("name")));
            resume = current.optLong("position", 0L); wantsPlay = true;
            pauseIcon = ""; subtitles.setText(""); errorPanel.setVisibility(View.GONE);
            if (player != null) {
                player.setMediaItem(MediaItem.fromUri(current.optString("url")));
                // The stored position is clamped at 0 and applied before prepare, and only for
                // non-live items.
                if (!current.optBoolean("live")) player.seekTo(Math.max(0L, resume)); player.prepare(); player.play();
                updateQueueButtons();
                updatePause();
            } else initialize();
            loadPreviewInformation();
        } catch (Exception ignored) { Toast.makeText(this, "Abra este conteúdo pelo catálogo para continuar.", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Live items are offered as MPEG-TS, others as any video type, through a chooser. A missing
     * url or no handling app ends in the toast.
     */
    private void external() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(current.getString("url")),
                current.optBoolean("live") ? "video/mp2t" : "video/*");
            startActivity(Intent.createChooser(intent, "Abrir com"));
        } catch (Exception ignored) {
            Toast.makeText(this, "Instale um player compatível para usar esta opção.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats milliseconds, e.g. 3 725 000 → "1:02:05" and 125 000 → "2:05"; negative input shows
     * "0:00".
     */
    private static String time(long milliseconds) {
        long seconds = Math.max(0L, milliseconds) / 1_000L;
        if (seconds >= 3_600L) return String.format(Locale.ROOT, "%d:%02d:%02d",
            seconds / 3_600L, seconds / 60L % 60L, seconds % 60L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Needs a player, a backend and an item; a negative duration is clamped to 0 so unknown
     * lengths are reported as 0.
     */
    private void save() {
        if (player == null || AppRuntime.backend == null || current == null) return;
        try { AppRuntime.backend.playback(current, player.getCurrentPosition(),
            Math.max(0L, player.getDuration())); } catch (Exception ignored) {}
    }

    /**
     * Builds the player on each start, matching the release in onStop.
     */
    @Override public void onStart() { super.onStart(); initialize(); }

    /**
     * Re-applies immersive mode and layout, and resumes playback only if the user had it playing.
     */
    @Override public void onResume() {
        super.onResume(); UiChrome.immersive(this); applyWindowMode();
        if (player != null && wantsPlay) player.play();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && !inPip()) UiChrome.immersive(this);
    }

    /**
     * Records whether playback was running before pausing it; in picture-in-picture playback
     * continues.
     */
    @Override public void onPause() {
        controls.dismiss(); renderControls(); save(); if (player != null && !inPip()) { wantsPlay = player.getPlayWhenReady(); player.pause(); } super.onPause();
    }

    @Override public void onStop() {
        // Outside picture-in-picture the player is released and its position kept in resume, so
        // the next onStart rebuilds it at the same point.
        if (!inPip() && player != null) { save(); resume = player.getCurrentPosition(); player.release(); player = null; }
        if (!inPip() && mediaSession != null) { mediaSession.release(); mediaSession = null; }
        super.onStop();
    }

    /**
     * These keys are read back by onCreate when the activity is recreated.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        state.putLong("position", player != null ? player.getCurrentPosition() : resume); state.putBoolean("miniMode", miniMode);
        if (current != null) state.putString("currentKey", current.optString("key"));
        super.onSaveInstanceState(state);
    }

    /**
     * Bumping the generation drops any worker result already posted; the workers are shut down and
     * the tick and hide runnables removed before the final save and release.
     */
    @Override public void onDestroy() {
        destroyed = true; informationGeneration++; if (informationTask != null) informationTask.cancel(true); infoWorker.shutdownNow();
        handler.removeCallbacksAndMessages(null); save();
        if (player != null) { player.release(); player = null; }
        if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        super.onDestroy();
    }

    /**
     * Draws icons on a 24-unit grid, scaled to the smaller side of its bounds and centred. Any
     * name it does not match falls into the last branch, which draws the 10-second arc, mirrored
     * for every name except forward.
     */
    private static final class Glyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final String name;
        Glyph(String name) { this.name = name; paint.setColor(Color.WHITE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas canvas) {
            // The canvas state is saved so the translate, scale and mirror steps are undone by
            // restoreToCount at the end.
            int count = canvas.save(); Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height());
            canvas.translate(bounds.left + (bounds.width() - size) / 2f,
                bounds.top + (bounds.height() - size) / 2f);
            // A 48 px square gives scale 2, so the 24-unit grid fills it.
            float scale = size / 24f; canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE); Path path = new Path();
            // Previous reuses the next shape, and rewind the forward arc, by flipping horizontally
            // around x = 12. The rewind arc flips back before drawing "10" so the text is not
            // mirrored.
            if (name.equals("play")) { paint.setStyle(Paint.Style.FILL); path.moveTo(7, 3); path.lineTo(21, 12); path.lineTo(7, 21); path.close(); canvas.drawPath(path, paint); }
            else if (name.equals("pause")) { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6,4,10,20,1,1,paint); canvas.drawRoundRect(14,4,18,20,1,1,paint); }
            else if (name.equals("back")) { path.moveTo(14,4); path.lineTo(6,12); path.lineTo(14,20); path.moveTo(6,12); path.lineTo(21,12); canvas.drawPath(path, paint); }
            else if (name.equals("more")) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,5,1.5f,paint); canvas.drawCircle(12,12,1.5f,paint); canvas.drawCircle(12,19,1.5f,paint); }
            else if (name.equals("next") || name.equals("previous")) { if (name.equals("previous")) { canvas.translate(24,0); canvas.scale(-1,1); } paint.setStyle(Paint.Style.FILL); path.moveTo(5,5); path.lineTo(16,12); path.lineTo(5,19); path.close(); canvas.drawPath(path,paint); canvas.drawRect(17,5,19,19,paint); }
            else { boolean mirrored = !name.equals("forward"); if (mirrored) { canvas.translate(24,0); canvas.scale(-1,1); } canvas.drawArc(3,4,21,22,-75,290,false,paint); path.moveTo(12,1); path.lineTo(17,4); path.lineTo(12,7); canvas.drawPath(path,paint); if (mirrored) { canvas.translate(24,0); canvas.scale(-1,1);} paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(8); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("10",12,16,paint); }
            canvas.restoreToCount(count);
        }
        /**
         * Alpha and colour filter go to the shared paint, followed by a redraw request.
         */
        @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Reported as translucent because only the strokes and fills are painted.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * The 24×24 intrinsic size matches the drawing grid.
         */
        @Override public int getIntrinsicWidth() { return 24; }
        @Override public int getIntrinsicHeight() { return 24; }
    }
}
