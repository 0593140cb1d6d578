/*
 * Tracks whether the player controls are shown: touch, reveal and interact set a deadline TIMEOUT
 * after now, hold and release count what keeps them up, and expire hides them only when they are
 * shown, nothing holds them and the deadline has passed.
 */
package com.beldalio.prime;

/**
 * Auto-hide state of the player controls. Hidden at start; once shown they hide when the
 * countdown runs out, unless something holds them. Times are SystemClock.uptimeMillis() values.
 */
final class ControlVisibility {
    static final long TIMEOUT = 4_000L;
    private boolean visible = false;
    private int holds = 0;
    private long deadline = 0L;

    /** A tap on the video: shows hidden controls, hides visible ones. */
    void touch(long now) { if (visible) visible = false; else reveal(now); }
    void reveal(long now) { visible = true; deadline = now + TIMEOUT; }
    /** Any use of the controls restarts the countdown while they are shown. */
    void interact(long now) { if (visible) deadline = now + TIMEOUT; }
    /** Keeps the controls as they are until its own release, such as during a drag or an open dialog. */
    void hold() { holds++; }
    /**
     * Restarts the countdown too, so controls stay up a full TIMEOUT after a hold ends; released
     * at 10000, they can expire from 14000.
     */
    void release(long now) { holds--; deadline = now + TIMEOUT; }
    void expire(long now) { if (visible && holds == 0 && now >= deadline) visible = false; }
    void dismiss() { visible = false; }
    boolean visible() { return visible; }
}
