/*
 * Looks up views for the tests. find walks a view tree depth first, and the other helpers pass it
 * predicates by text prefix, text fragment or exact content description. field and player give
 * reflective access to private fields such as PlayerActivity's player.
 */
package com.beldalio.prime;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/** View lookups shared by the tests. */
final class Ui {
    private Ui() {}

    /**
     * Pre-order, parent before children; returns the first match, or null when nothing matches.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), test); if (found != null) return found; }
        return null;
    }

    static TextView text(View root, String prefix) { return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)); }
    /**
     * String.valueOf turns a missing description into "null" rather than failing.
     */
    static View described(View root, String description) { return find(root, v -> description.contentEquals(String.valueOf(v.getContentDescription()))); }
    static boolean shows(View root, String part) { return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part)) != null; }
    static boolean has(View root, String prefix) { return text(root, prefix) != null; }
    /**
     * Fails the test with the missing prefix instead of a NullPointerException.
     */
    static void click(View root, String prefix) { TextView view = text(root, prefix); if (view == null) throw new AssertionError("no view: " + prefix); view.performClick(); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception { Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner); }
    static com.google.android.exoplayer2.ExoPlayer player(PlayerActivity activity) throws Exception { return field(activity, "player"); }
}
