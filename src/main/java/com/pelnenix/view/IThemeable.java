package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose look is set from theme attributes.
 */
public interface IThemeable {

    void refreshThemeValues();

    Drawable getThemedImage();

    void setThemedImage(Drawable drawable);
}
