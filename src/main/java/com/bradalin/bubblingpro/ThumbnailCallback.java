package com.bradalin.bubblingpro;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * Receives the Filter belonging to a tapped thumbnail.
 */
public interface ThumbnailCallback {
    void onThumbnailClick(Filter filter);
}
