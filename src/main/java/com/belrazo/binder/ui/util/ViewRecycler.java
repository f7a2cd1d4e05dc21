/*
 * Groups views under caller-chosen keys so they can be cleared or recycled together later. Both
 * static maps are created lazily and use weak keys, and they hold only weak references to the
 * views, so grouping by itself does not keep a key or a view in memory. recycleImages removes
 * images from an ImageView group, and recycleViews hands each view of a group to
 * CommonHelper.recycleView. Both then drop the group.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewRecycler {

    private final static String TAG = "ViewRecycler";

    /**
     * Each map is null until first use, and the recycle methods return early while it is null.
     */
    private static Map<Object, List<WeakReference<ImageView>>> imageViews;
    private static Map<Object, List<WeakReference<View>>> views;

    public static void addView(Object key, View view) {
        if (view == null) {
            return;
        }

        if (null == views) {
            views = new WeakHashMap<Object, List<WeakReference<View>>>();
        }

        // Lists are kept in insertion order, and the same view may be added twice under one key.
        List<WeakReference<View>> list = views.get(key);
        if (null == list) {
            list = new ArrayList<>();
            views.put(key, list);
        }

        WeakReference<View> reference = new WeakReference<>(view);
        list.add(reference);
    }

    /**
     * Skips bitmaps that are already recycled.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void clearImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(null);
    }

    public static void recycleImages(Object key) {
        if (null == imageViews) {
            return;
        }

        List<WeakReference<ImageView>> list = imageViews.get(key);
        if (null == list) {
            return;
        }

        Log.d(TAG, "recycle() with key: " + key);
        Iterator<WeakReference<ImageView>> iterator = list.iterator();
        ImageView imageView;
        while (iterator.hasNext()) {
            // get returns null once the view has been collected. clearImage ignores null.
            imageView = iterator.next().get();
            clearImage(imageView);
        }

        // Clearing and removing the group means a second call with the same key does nothing.
        list.clear();
        imageViews.remove(key);
    }

    public static void recycleViews(Object key) {
        if (null == views) {
            return;
        }

        List<WeakReference<View>> list = views.get(key);
        if (null == list) {
            return;
        }

        View view;
        Iterator<WeakReference<View>> iterator = list.iterator();
        while (iterator.hasNext()) {
            // The referent may be null here as well if the view was collected.
            view = iterator.next().get();
            CommonHelper.recycleView(view);
        }

        list.clear();
        views.remove(key);
    }
}
