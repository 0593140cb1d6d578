/*
 * Shared app colours as fully opaque packed ints built with Color.rgb; the class cannot be
 * instantiated.
 */
package com.beldalio.prime;

import android.graphics.Color;

public final class Tokens {
    public static final int BACKGROUND = Color.rgb(12, 9, 11), PANEL = Color.rgb(24, 18, 21), CARD = Color.rgb(36, 26, 30), ACCENT = Color.rgb(139, 22, 43), FOCUS = Color.rgb(223, 64, 83), TEXT = Color.rgb(249, 245, 247), MUTED = Color.rgb(177, 164, 171), BORDER = Color.rgb(67, 43, 52), ERROR = Color.rgb(255, 115, 132);
    private Tokens() {}
}
