package com.bradalin.bubblingpro;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Collects the filter thumbnails and gives each its own image with its filter applied. */
public class ThumbnailsManager {

    /**
     * One static list serves the whole app. clearThumbs must run before a new set is added, or the
     * old thumbs stay in it.
     */
    private static List<ThumbnailItem> filterThumbs = new ArrayList<ThumbnailItem>(10);

    public static void clearThumbs() {
        filterThumbs.clear();
    }

    public static void addThumb(ThumbnailItem thumb) {
        filterThumbs.add(thumb);
    }

    /** The thumbs may share one bitmap: each gets a filtered copy, and the shared one stays. */
    public static List<ThumbnailItem> processThumbs(Context context) {
        for (ThumbnailItem thumb : filterThumbs) {
            // This replaces each thumb's image, so a second call filters the result again.
            thumb.image = thumb.filter.processFilter(thumb.image);
        }
        // A new list is returned, so a later clearThumbs leaves it intact. The items themselves
        // are shared.
        return new ArrayList<ThumbnailItem>(filterThumbs);
    }
}
