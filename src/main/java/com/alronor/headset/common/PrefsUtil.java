package com.alronor.headset.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Releases what views hold on to once a screen is done with them.
 */
public class PrefsUtil {

    /**
     * Drops the drawables of a view tree: each background loses its callback, and every ViewGroup
     * but an AdapterView (which cannot remove its children) is emptied.
     */
    public static void clearViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleared before removeAllViews, since afterwards getChildCount is 0 and
            // they can no longer be reached.
            for (int i = 0; i < group.getChildCount(); i++) {
                clearViews(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * Clears the image of each view still referenced, then empties the list.
     */
    public static void clearList(List<SoftReference<View>> views) {
        for (SoftReference<View> ref : views) {
            // A reference already collected returns null, which fails instanceof, so it is only
            // dropped by clear.
            View view = ref.get();
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
        }
        views.clear();
    }
}
