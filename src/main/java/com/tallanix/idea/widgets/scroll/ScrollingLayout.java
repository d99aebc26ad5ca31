/*
 * Holds the same mind-map drawing as a pannable, pinch-zoomable surface. Cards and bars are added
 * as child views at fixed pixel positions, and touch input changes only an offset and a scale
 * factor, which dispatchDraw applies to the canvas before drawing the children. onTouchEvent
 * passes every event to a ScaleGestureDetector. Its listener sets the shared mode field to
 * scaling, which stops drag updates until the next ACTION_DOWN resets the mode to dragging.
 */
package com.tallanix.idea.widgets.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.widgets.IDeaMapChildView;

public class ScrollingLayout extends FrameLayout {
    public static int ChildWidth = 300;
    public static int ChildHeight = 160;
    public static int VertialMargin = 100;
    public static int HorizontalPadding = 300;
    private static int LINE_SIZE = 10;
    private static final int[] CARD_RES = new int[]{R.drawable.map_second_bg, R.drawable.map_third_bg, R.drawable.map_fourth_bg, R.drawable.map_fifth_bg, R.drawable.map_six_bg};

    private float mPosX = 0f;
    private float mPosY = 0f;
    private Paint mPaint;

    private ScaleGestureDetector mDetector;
    /**
     * Holds the cumulative zoom, which onScale keeps between mMinScale and mMaxScale; setScale
     * stores its value without that clamp.
     */
    private float mScaleFactor = 1.0f;
    private float mMaxScale = 2.0f;
    private float mMinScale = 0.1f;
    private float mLastX = 0f;
    private float mLastY = 0f;
    // 0 = dragging, 1 = scaling
    private int mode = 0;

    public ScrollingLayout(Context context) {
        super(context);
        init();
    }

    public ScrollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the detector exists before any touch event arrives.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs first so that onScaleBegin can switch mode to 1 before this event's
        // ACTION_MOVE branch checks it.
        mDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getRawX();
                mLastY = ev.getRawY();
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 0) {
                    // The deltas are raw screen pixels, and dispatchDraw translates before it
                    // scales, so the content follows the finger one-to-one at any zoom.
                    mPosX += ev.getRawX() - mLastX;
                    mPosY += ev.getRawY() - mLastY;
                    mLastX = ev.getRawX();
                    mLastY = ev.getRawY();
                }
                invalidate();
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Neither this method nor setScale calls invalidate, so the new values appear on the next
     * draw.
     */
    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = 1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentScale = detector.getScaleFactor();
            // getScaleFactor gives only the change since the previous callback, so it is
            // multiplied into the running total. For example, 1.8 × 1.25 = 2.25 is clamped to 2.0.
            mScaleFactor *= currentScale;
            if (mScaleFactor > mMaxScale) {
                mScaleFactor = mMaxScale;
            } else if (mScaleFactor < mMinScale) {
                mScaleFactor = mMinScale;
            }
            invalidate();
            return true;
        }
    }

    public void setScale(float scale) {
        mScaleFactor = scale;
    }

    public void drawHeader(String projectName, int x, int y, int width) {
        IDeaMapChildView childView = new IDeaMapChildView(getContext());
        childView.setHead(projectName);
        childView.setBackgroundResource(R.drawable.map_item_bg);
        LayoutParams lp = new LayoutParams(width, ChildHeight);
        lp.leftMargin = x;
        lp.topMargin = y;
        addView(childView, lp);
    }

    /**
     * Uses the same geometry as MindMapLayout.drawChild with the smaller sizes. With x = 600 and y
     * = 0, the connector spans 450 to 600 at height 80.
     */
    public void drawChild(IdeaItem item, int level, int width, int x, int y) {
        int index = level;
        if (index > 4) {
            index = 4;
        }
        IDeaMapChildView childView = new IDeaMapChildView(getContext());
        childView.setIDeaItem(item);
        childView.setBackgroundResource(CARD_RES[index]);
        LayoutParams lp = new LayoutParams(width, ChildHeight);
        lp.leftMargin = x;
        lp.topMargin = y;
        addView(childView, lp);

        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        lineLP.leftMargin = x - HorizontalPadding / 2;
        lineLP.topMargin = ChildHeight / 2 + y;
        addView(line, lineLP);
    }

    /**
     * The bar runs at x - 150 from topY + 80 to bottomY + 80. The parent stub runs from x - 300 at
     * the midpoint between the two card centres.
     */
    public void addLine(int x, int topY, int bottomY) {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(LINE_SIZE, bottomY - topY);
        lineLP.leftMargin = x - HorizontalPadding / 2;
        lineLP.topMargin = ChildHeight / 2 + topY;
        addView(line, lineLP);

        View hline = new View(getContext());
        hline.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams hlineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        hlineLP.leftMargin = x - HorizontalPadding;
        hlineLP.topMargin = (topY + bottomY + ChildHeight) / 2;
        addView(hline, hlineLP);
    }

    public void addLine(int x, int y) {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        lineLP.leftMargin = x - HorizontalPadding;
        lineLP.topMargin = ChildHeight / 2 + y;
        addView(line, lineLP);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Translating and then scaling maps a child point p to mPosX + mScaleFactor * p, so zoom
        // pivots on the panned origin rather than the pinch focus. For example, with mPosX = 100
        // and scale 0.5, a child at x = 800 is drawn at 500. The restore call keeps this transform
        // from affecting later drawing.
        canvas.save();
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
