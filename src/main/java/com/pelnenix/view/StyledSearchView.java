package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import java.lang.reflect.Field;

public class StyledSearchView extends SearchView implements IThemeable {

    private static final String TAG = StyledSearchView.class.getSimpleName();

    /**
     * The watcher is a field initializer, so it already exists when the constructor registers it.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        // Making sure we only update the closeButton if the previous string in the field
        // was not empty, since this is the only time icon changes state
        boolean needsUpdate = true;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If the new string is empty,
            // we know that we'll want to update the close button in the next change
            if (TextUtils.isEmpty(s)) {
                needsUpdate = true;
            } else if (needsUpdate) {
                // Update the close button so the icon is visible as text now exists
                // in the search field
                updateCloseButton();
                // Previous string was empty, no need to update the close button immediately
                needsUpdate = false;
            }
            // Make sure the text in the search field is always the right color,
            // as it gets changed when it is empty
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    protected SparseArray<Integer> styleValues;

    public StyledSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // keyed by the index of the attribute in the styleable
        SparseArray<Integer> defaultValues = new SparseArray<Integer>();
        defaultValues.put(R.styleable.StyledSearchView_tintColor, StyleConstants.TINT_COLOR);
        defaultValues.put(R.styleable.StyledSearchView_cursorDrawable, StyleConstants.DRAWABLE_CURSOR);

        TypedArray themeArray = context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView);
        // styleValues stays null until initializeStyle returns. The update methods rely on that to
        // tell whether the constructor has finished.
        styleValues = StyleManager.initializeStyle(getContext(), themeArray, this, defaultValues);

        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // isInEditMode is true in the layout preview, which skips the resource lookups and the
        // reflection.
        if (!isInEditMode()) {
            if (styleValues == null) {
                // Initializing styleValues is our way of knowing that the constructor has finished.
                return;
            }

            updateSearchTextColor();
            updateCloseButton();
            updateCursorDrawable();
        }
    }

    /* Updates the style of the close button */
    private void updateCloseButton() {
        Resources res = getResources();
        if (res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            // Initializing styleValues means the constructor has finished its work
            return;
        }
        // The stored value is a color resource id, resolved here to an actual color.
        int tintColor = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));

        ImageView close = findViewById(R.id.search_close_btn);
        // SRC_ATOP tints only the drawable's opaque pixels, so the icon keeps its shape.
        ColorFilter tintFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        // With no drawable set there is nothing to tint.
        if (close.getDrawable() != null) {
            close.getDrawable().setColorFilter(tintFilter);
        }
    }
    /* Updates the style of the text that is input into the view */
    private void updateSearchTextColor() {
        Resources res = getResources();
        if (res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            // Initializing styleValues means the constructor has finished its work
            return;
        }
        int tintColor = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));

        SearchAutoComplete searchText = findViewById(R.id.search_src_text);
        // Updating text color when it doesn't need to, makes input lag. Hence, the checks
        if (searchText.getCurrentHintTextColor() != tintColor) {
            searchText.setHintTextColor(tintColor);
        }

        if (searchText.getCurrentTextColor() != tintColor) {
            searchText.setTextColor(tintColor);
        }
    }

    /* Updates the color of the cursor drawable */
    private void updateCursorDrawable() {
        if (styleValues == null || styleValues.get(StyleConstants.DRAWABLE_CURSOR) == null ||
            styleValues.get(StyleConstants.DRAWABLE_CURSOR) <= 0) {
            // if the value exists, and is a vaild id we can proceed
            // Initializing styleValues means the constructor has finished its work,
            // valid values are greater than 0
            return;
        }

        try {
            SearchAutoComplete searchText = findViewById(R.id.search_src_text);

            // Use reflection to replace the cursor drawable on the SearchAutoComplete EditBox with our own
            final Field drawableCursor = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableCursor.setAccessible(true);
            drawableCursor.set(searchText, styleValues.get(StyleConstants.DRAWABLE_CURSOR));
        } catch (Exception e) {
            CCLogger.warn(TAG, "updateCursorDrawable", "Failed to set cursor drawable using reflection.");
        }
    }

    /* We have a custom Text listener, in order to make sure the color of the text is always correct */
    private void initializeOnTextChangeListener() {
        // This runs in the constructor after super(), which has already inflated the internal
        // search_src_text view.
        SearchAutoComplete searchText = findViewById(R.id.search_src_text);
        searchText.addTextChangedListener(mTextWatcher);
    }

    /* Interface level for Themeable interface */

    @Override
    public Drawable getThemedImage() {
        // No themed image is provided, and the setter below ignores its argument.
        return null;
    }

    /* Interface level for Themeable interface */

    @Override
    public void setThemedImage(final Drawable drawable) {
    }
}
