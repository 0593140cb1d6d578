/*
 * Plays a resolved stream in a native ExoPlayer drawn on a SurfaceView that sits beneath a
 * transparent WebView, and is driven by page script through the "NativeVideo" bridge. The page
 * calls play with a JSON descriptor. A background thread resolves it through Backend, and start
 * then builds the player on the main thread and reports states back through emit. The page places
 * the video with rect, while a 300 ms ticker copies position, duration and state into volatile
 * fields that state() reads. A generation counter drops stale play results, and progress for
 * non-live media is sent to Backend.playback.
 */
package com.beldalio.prime;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Player nativo exibido num SurfaceView colocado abaixo do WebView host.
 */
public final class VideoHost {
  private final Activity activity;
  private final WebView web;
  private final SurfaceView surface;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Incremented by every play and every stopAll; a resolved play starts only if its generation is
   * still current, so a later play or a stop cancels a pending one.
   */
  private final AtomicInteger counter = new AtomicInteger();
  private ExoPlayer player;
  private String key = "";
  private JSONObject media;
  /**
   * Rectangle last sent by the page, used directly as pixel size and margins in the root
   * FrameLayout; ratio stays 0 until the video size is known.
   */
  private int rx, ry, rw, rh;
  private float ratio;
  /**
   * Volatile because the main thread writes these while state() reads them on the JavaScript
   * bridge thread.
   */
  private volatile long pos, dur;
  private volatile int playState;
  private volatile boolean playing;
  private long lastSave;
  private Drawable windowBg;
  /**
   * Reposts itself every 300 ms until player becomes null, and saves progress at most once per 15
   * s while playing.
   */
  private final Runnable ticker = new Runnable() { public void run() {
    ExoPlayer p = player; if (p == null) return;
    pos = Math.max(0, p.getCurrentPosition());
    dur = Math.max(0, p.getDuration());
    playState = p.getPlaybackState();
    playing = p.getPlayWhenReady() && playState == Player.STATE_READY;
    if (playing && System.currentTimeMillis() - lastSave > 15000) save();
    main.postDelayed(this, 300);
  }};

  /**
   * Does nothing unless the WebView's parent is a FrameLayout, in which case the bridge is never
   * added; any failure is swallowed.
   */
  public static void attach(Activity activity, WebView web) {
    try { ViewGroup p = (ViewGroup) web.getParent(); if (p instanceof FrameLayout) new VideoHost(activity, web, (FrameLayout) p); }
    catch (Throwable ignored) {}
  }

  private VideoHost(Activity activity, WebView web, FrameLayout root) {
    this.activity = activity; this.web = web; surface = new SurfaceView(activity); surface.setVisibility(View.GONE);
    // Index 0 places the surface below the WebView, and the transparent web background lets the
    // video show through; it starts at 0x0 and hidden.
    root.addView(surface, 0, new FrameLayout.LayoutParams(0, 0)); web.setBackgroundColor(Color.TRANSPARENT);
    // Kept so stopAll can restore it after start paints the window black.
    windowBg = activity.getWindow().getDecorView().getBackground();
    web.addJavascriptInterface(new Js(), "NativeVideo");
    activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle s) {} public void onActivityStarted(Activity a) {}
      // Pausing runs stopAll, which clears key, so this event usually carries an empty key.
      public void onActivityResumed(Activity a) { if (a == VideoHost.this.activity) emit(key, "stopped", "", ""); }
      public void onActivityPaused(Activity a) { if (a == VideoHost.this.activity) stopAll(); }
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle s) {}
      public void onActivityDestroyed(Activity a) { if (a == VideoHost.this.activity) { stopAll(); a.getApplication().unregisterActivityLifecycleCallbacks(this); } }
    });
  }

  public final class Js {
    @JavascriptInterface public void play(final String descriptor) {
      final int generation = counter.incrementAndGet();
      new Thread(new Runnable() { public void run() {
        String channelKey = "";
        try {
          // The key has the form kind:id, for example "movie:42"; if parsing fails first, the
          // error is emitted with an empty key.
          JSONObject request = new JSONObject(descriptor); channelKey = request.optString("kind") + ":" + request.optString("id");
          final String playKey = channelKey;
          Backend b = AppRuntime.backend; if (b == null) throw new IllegalStateException("Entre novamente para continuar.");
          final JSONObject resolved = b.play(request); final String url = resolved.getString("url");
          // The generation is checked again on the main thread, since a stop can arrive while the
          // network call is running.
          main.post(new Runnable() { public void run() { if (counter.get() == generation) start(url, playKey, resolved); } });
        } catch (Throwable e) { if (counter.get() != generation) return;
          String code = e instanceof Backend.Failure ? ((Backend.Failure)e).code : "";
          String msg = e.getMessage() != null ? e.getMessage() : "Não foi possível abrir este canal.";
          emit(channelKey, "error", msg, code); }
      }}, "video-host-play").start();
    }
    @JavascriptInterface public void rect(final int x, final int y, final int w, final int h) {
      // Stored and applied on the main thread, because layout touches views.
      main.post(new Runnable() { public void run() { rx=x; ry=y; rw=w; rh=h; layout(); } });
    }
    /**
     * Built by hand from the volatile fields, so values can lag the player by up to one tick.
     */
    @JavascriptInterface public String state() { return "{\"pos\":"+pos+",\"dur\":"+dur+",\"playing\":"+playing+",\"state\":"+playState+"}"; }
    @JavascriptInterface public void seek(final long position) {
      // Clamped to the known duration: with dur 60000, seek(90000) goes to 60000; pos is updated
      // at once so state() reflects it before the next tick.
      main.post(new Runnable() { public void run() { ExoPlayer p=player; if (p==null) return; long v=Math.max(0,position); if(dur>0) v=Math.min(v,dur); p.seekTo(v); pos=v; } });
    }
    @JavascriptInterface public void setPlaying(final boolean shouldPlay) {
      // Pausing saves progress immediately instead of waiting for the 15 s interval.
      main.post(new Runnable() { public void run() { ExoPlayer p=player; if(p!=null){p.setPlayWhenReady(shouldPlay); playing=shouldPlay&&playState==Player.STATE_READY; if(!shouldPlay) save();} } });
    }
    @JavascriptInterface public void stop() { main.post(new Runnable() { public void run() { stopAll(); } }); }
    @JavascriptInterface public boolean ready() { return true; }
  }

  private void start(String streamUrl, final String channelKey, JSONObject desc) {
    release();
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    key = channelKey; media = desc; ratio = 0; pos = dur = 0; playing = false;
    final ExoPlayer current = new ExoPlayer.Builder(activity)
      .setRenderersFactory(new DefaultRenderersFactory(activity).setEnableDecoderFallback(true))
      .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity,
        new DefaultHttpDataSource.Factory().setUserAgent("PRIME-TV/2.4.1").setConnectTimeoutMs(8000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true))))
      .build();
    player = current; current.setVideoSurfaceView(surface); current.addListener(new Player.Listener() {
      // For example, 1920x1080 with a pixel ratio of 1 gives a ratio of about 1.778.
      public void onVideoSizeChanged(VideoSize s) { if (player==current && s.height>0) { ratio = s.width*s.pixelWidthHeightRatio/s.height; layout(); } }
      // key is copied first because stopAll clears it.
      public void onPlayerError(PlaybackException e) { if (player!=current) return; String k=key; String msg="Não foi possível reproduzir este canal."; stopAll(); emit(k, "error", msg, "player"); }
      public void onPlaybackStateChanged(int state) { if(player!=current) return; if(state==Player.STATE_READY) emit(key,"playing","",""); else if(state==Player.STATE_BUFFERING) emit(key,"loading","",""); else if(state==Player.STATE_ENDED){save(); emit(key,"ended","","");} }
    });
    // Live streams always start at 0, and saved positions of 1000 ms or less are ignored.
    current.setMediaItem(MediaItem.fromUri(streamUrl)); long resume = desc.optBoolean("live") ? 0 : desc.optLong("position", 0);
    if (resume > 1000) current.seekTo(resume); current.prepare(); current.setPlayWhenReady(true);
    // Removing the ticker before posting it keeps only one instance running.
    lastSave=System.currentTimeMillis(); main.removeCallbacks(ticker); main.post(ticker); layout(); emit(key,"loading","","");
  }

  /**
   * player is cleared before release, so the listener's player==current checks reject late
   * callbacks from the old instance.
   */
  private void release() { ExoPlayer p=player; player=null; if(p!=null) try{p.release();}catch(Throwable ignored){} }
  private void save() {
    final JSONObject m=media; final long p=pos, d=dur; lastSave=System.currentTimeMillis();
    // lastSave is updated even when nothing is sent, which also delays the ticker's next attempt.
    if(m==null||m.optBoolean("live")||d<=0) return;
    new Thread(new Runnable() { public void run() { try { Backend b=AppRuntime.backend; if(b!=null) b.playback(m,p,d); } catch(Throwable ignored){} } }, "video-host-save").start();
  }
  private void stopAll() {
    // Position and duration are read before release, because save uses the fields after the player
    // is gone.
    counter.incrementAndGet(); ExoPlayer p=player; if(p!=null){pos=Math.max(0,p.getCurrentPosition()); dur=Math.max(0,p.getDuration()); save();} main.removeCallbacks(ticker); release(); key=""; media=null; playing=false; surface.setVisibility(View.GONE); try{if(windowBg!=null) activity.getWindow().setBackgroundDrawable(windowBg);}catch(Throwable ignored){}
  }
  private void layout() {
    if(player==null||rw<=0||rh<=0) { surface.setVisibility(View.GONE); return; }
    int w=rw,h=rh,x=rx,y=ry;
    // Letterboxes to the video ratio: in a 1000x500 rect with a ratio of 1.778, w becomes 889 and
    // x moves by 55; in a 500x500 rect, h becomes 281 and y moves by 109.
    if(ratio>0){float a=w/(float)h; if(a>ratio){w=Math.round(h*ratio); x+=(rw-w)/2;} else {h=Math.round(w/ratio); y+=(rh-h)/2;}}
    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w,h); lp.gravity=Gravity.TOP|Gravity.START; lp.leftMargin=x; lp.topMargin=y; surface.setLayoutParams(lp); surface.setVisibility(View.VISIBLE);
  }
  private void emit(final String channelKey, final String state, final String message, final String code) {
    // The event reaches the page only if it has defined window.nativeVideoEvent; the JSON object
    // is inlined as a script literal.
    main.post(new Runnable() { public void run() { try { JSONObject e=new JSONObject().put("key",channelKey).put("state",state).put("message",message).put("code",code); web.evaluateJavascript("window.nativeVideoEvent&&window.nativeVideoEvent("+e+")", null); } catch(Throwable ignored){} } });
  }
}
