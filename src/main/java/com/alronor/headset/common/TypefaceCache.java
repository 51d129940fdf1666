/*
 * Loads font files from app assets once and keeps each Typeface in a static map keyed by asset
 * path, so later calls return the same object.
 */
package com.alronor.headset.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context ctx, String assetfontpath) {
        // Holding the map's lock across check, load and insert means two threads asking for the
        // same path create it only once.
        synchronized (typefaceCache) {

            if (!typefaceCache.containsKey(assetfontpath)) {
                try {
                    Typeface t = Typeface.createFromAsset(ctx.getAssets(), assetfontpath);
                    typefaceCache.put(
                            assetfontpath,
                            t);
                } catch (Exception e) {
                    Log.e("FontTextview",
                            "Could not get typeface '" + assetfontpath + "' because "
                                    + e.getMessage());
                    // Failures are not cached, so the load is retried on every later call for that
                    // path.
                    return null;
                }
            }
            return typefaceCache.get(assetfontpath);
        }
    }
}
