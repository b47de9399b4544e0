/*
 * Checks StyledSearchView under Robolectric with an AppCompat theme. A tintColor attribute is
 * expected to colour the query text, the hint and the close button, and to keep doing so after
 * text changes and expansion. A cursorDrawable attribute is expected to set the cursor resource of
 * the text field. Without either attribute the view is expected to behave as a plain SearchView.
 */
package com.pelnenix.view;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StyledSearchViewTest {

    private static StyledSearchView inflate(final String attribute, final String value) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (attribute != null) {
            // Any attribute name other than "tintColor" is taken as cursorDrawable.
            attrs.addAttribute(attribute.equals("tintColor") ? R.attr.tintColor : R.attr.cursorDrawable, value);
        }
        StyledSearchView view = new StyledSearchView(activity, attrs.build());
        // Called by hand because the view is built in code rather than inflated from XML.
        view.onFinishInflate();
        return view;
    }

    private static SearchView.SearchAutoComplete text(final StyledSearchView view) {
        return view.findViewById(R.id.search_src_text);
    }

    @Test
    public void tintColorsTextHintAndCloseButton() {
        StyledSearchView view = inflate("tintColor", "@android:color/holo_red_dark");
        int red = view.getResources().getColor(android.R.color.holo_red_dark);
        SearchView.SearchAutoComplete text = text(view);
        assertEquals(red, text.getCurrentTextColor());
        assertEquals(red, text.getCurrentHintTextColor());

        text.setText("a");
        // After the colour is overridden, clearing and retyping the text is expected to bring the
        // tint back.
        text.setTextColor(0xff000000);
        text.setText("");
        text.setText("b");
        assertEquals(red, text.getCurrentTextColor());
        ImageView close = view.findViewById(R.id.search_close_btn);
        // The close button's drawable is expected to carry the tint as a SRC_ATOP colour filter.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), close.getDrawable().getColorFilter());

        text.setTextColor(0xff000000);
        text.setHintTextColor(0xff000000);
        // Expanding the action view is expected to reapply the tint to both the text and the hint.
        view.onActionViewExpanded();
        assertEquals(red, text.getCurrentTextColor());
        assertEquals(red, text.getCurrentHintTextColor());
    }

    @Test
    public void cursorDrawableReplacesTheFieldsCursor() throws Exception {
        StyledSearchView view = inflate("cursorDrawable", "@drawable/abc_text_cursor_material");
        // TextView keeps the cursor resource in a non-public field, so reflection reads it.
        Field cursor = TextView.class.getDeclaredField("mCursorDrawableRes");
        cursor.setAccessible(true);
        assertEquals(R.drawable.abc_text_cursor_material, cursor.get(text(view)));
    }

    @Test
    public void withoutAttributesItWorksAsAPlainSearchView() {
        StyledSearchView view = inflate(null, null);
        view.onActionViewExpanded();
        view.setQuery("query", false);
        assertEquals("query", view.getQuery().toString());
    }
}
