package com.tallanix.idea.widgets.popover;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bubble laid over a view group, next to a view. It covers the whole group, and a touch
 * anywhere removes it again.
 */
public class PopoverView extends FrameLayout {
    /**
     * The arrow points down, so the bubble sits above the view.
     */
    private static final int ARROW_DOWN = 2;

    private View m_contentView;
    private Point mContentSize = new Point(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    /**
     * The root of the layout is the TextView that setContent fills.
     */
    public PopoverView(Context context, int layoutId) {
        super(context);
        m_contentView = LayoutInflater.from(context).inflate(layoutId, this, false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(PopoverView.this);
            }
        });
    }

    public void setContentSizeForViewInPopover(Point size) {
        mContentSize = size;
    }

    public void setContent(String text) {
        ((TextView) m_contentView).setText(text);
    }

    /**
     * originRect is in screen coordinates, as getFrameForView gives it. The bubble is centred on
     * it and kept inside the group; it goes below the rect when there is no room above or when
     * the arrow is not ARROW_DOWN.
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated) {
        Rect groupRect = getFrameForView(group);
        Rect rect = new Rect(originRect);
        rect.offset(-groupRect.left, -groupRect.top);

        LayoutParams lp = new LayoutParams(mContentSize.x, mContentSize.y);
        lp.leftMargin = Math.max(0, Math.min(rect.centerX() - mContentSize.x / 2, group.getWidth() - mContentSize.x));
        lp.topMargin = rect.top - mContentSize.y;
        if (arrowDirections != ARROW_DOWN || lp.topMargin < 0) {
            lp.topMargin = rect.bottom;
        }
        addView(m_contentView, lp);
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (animated) {
            setAlpha(0);
            animate().alpha(1).setDuration(200).start();
        }
    }

    /**
     * The view's rect on the screen.
     */
    public static Rect getFrameForView(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }
}
