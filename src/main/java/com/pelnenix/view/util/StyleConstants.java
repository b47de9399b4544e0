package com.pelnenix.view.util;

/**
 * Keys of the style values that StyleManager.initializeStyle returns.
 */
public final class StyleConstants {

    public static final int TINT_COLOR = 1;
    public static final int DRAWABLE_CURSOR = 2;

    private StyleConstants() {
    }
}
