package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.pelnenix.view.IThemeable;

public final class StyleManager {

    private StyleManager() {
    }

    /**
     * Reads the styled attributes that a view declares.
     *
     * @param keys maps an index of the styleable to a StyleConstants key
     * @return each key whose attribute has a value, mapped to the resource id at its index; the
     * TypedArray is recycled
     */
    public static SparseArray<Integer> initializeStyle(final Context context, final TypedArray typedArray,
                                                       final IThemeable themeable, final SparseArray<Integer> keys) {
        SparseArray<Integer> styleValues = new SparseArray<Integer>();
        for (int i = 0; i < keys.size(); i++) {
            int index = keys.keyAt(i);
            if (typedArray.hasValue(index)) {
                styleValues.put(keys.valueAt(i), typedArray.getResourceId(index, 0));
            }
        }
        typedArray.recycle();
        return styleValues;
    }
}
