package com.zalrebex.zangi.mediabrowser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * The media browser as its zoom animation and drag-to-dismiss see it: the full-size image that
 * moves, the chat thumbnail it zooms from and back to, and the background that fades.
 */
public interface MediaBrowserItem {

    void setBackgroundAlpha(float alpha);

    void setBackgroundVisibility(int visibility);

    /** The image that zooms between the thumbnail and full size. */
    RoundImageView getFullView();

    /** Shows or hides the pager of full-size pages. */
    void setThumbVisibility(int visibility);

    /** The bitmap of the media on screen. */
    Bitmap getBitmap();

    /** The thumbnail in the chat of the media on screen, or null when it is not shown. */
    ImageView getThumbView();

    View getRootView();

    float getStartAlpha();

    int getCurrentVisibility();

    /** The browser closes. */
    void onClose();
}
