/*
 * Builds the media browser's translucent bottom bar in code: a 48dp icon at each side and a text
 * title centered between them. Each view forwards its taps to one delegate, if one is set. The
 * title starts hidden, and the owner shows it with showTitle, for example for a GIF's save text.
 * Icons are set by resource id, and id 0 empties a slot.
 */
package com.zalrebex.zangi.mediabrowser;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.utils.DimensionUtils;

/**
 * The media browser's bottom bar: a left icon (delete), a title in the middle (save / saved for a
 * GIF) and a right icon (forward); taps go to the delegate.
 */
public class BottomBar extends RelativeLayout {

    public interface BottomBarDelegate {
        void onLeftItemClick();

        void onRightItemClick();

        void onTitleClick();
    }

    private final ImageView leftItem;
    private final ImageView rightItem;
    private final TextView titleView;
    private BottomBarDelegate delegate;

    public BottomBar(Context context) {
        super(context);
        // Black at alpha 0x99 (about 60%) lets the media show through behind the bar.
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        int size = DimensionUtils.dpToPx(48);
        int padding = DimensionUtils.dpToPx(12);

        leftItem = new ImageView(context);
        leftItem.setPadding(padding, padding, padding, padding);
        LayoutParams leftParams = new LayoutParams(size, size);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftItem, leftParams);
        // Taps before setDelegate, or after it is given null, are dropped.
        leftItem.setOnClickListener(v -> {
            if (delegate != null) delegate.onLeftItemClick();
        });

        rightItem = new ImageView(context);
        rightItem.setPadding(padding, padding, padding, padding);
        LayoutParams rightParams = new LayoutParams(size, size);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightItem, rightParams);
        rightItem.setOnClickListener(v -> {
            if (delegate != null) delegate.onRightItemClick();
        });

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, 0, padding, 0);
        // Centered in the parent rather than between the icons, so hiding the left icon doesn't
        // shift the title.
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);
        titleView.setOnClickListener(v -> {
            if (delegate != null) delegate.onTitleClick();
        });
        // Hidden by default; showTitle makes it visible.
        titleView.setVisibility(View.GONE);
    }

    public void setDelegate(BottomBarDelegate delegate) {
        this.delegate = delegate;
    }

    /** 0 clears the icon (and the item stops answering taps). */
    public void setRightImageResource(int resId) {
        setImage(rightItem, resId);
    }

    public void setLeftImageResource(int resId) {
        setImage(leftItem, resId);
    }

    /**
     * Shared by both sides. A non-zero id sets the picture and enables the item again, so a slot
     * cleared with 0 comes back to life when given a real icon.
     */
    private static void setImage(ImageView item, int resId) {
        if (resId == 0) {
            item.setImageDrawable(null);
            item.setEnabled(false);
        } else {
            item.setImageResource(resId);
            item.setEnabled(true);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public View getRightItem() {
        return rightItem;
    }

    public void showLeftItem() {
        leftItem.setVisibility(View.VISIBLE);
    }

    /**
     * GONE frees the slot, but no other view is placed relative to it, so the layout of the rest
     * doesn't change.
     */
    public void hideLeftItem() {
        leftItem.setVisibility(View.GONE);
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }
}
