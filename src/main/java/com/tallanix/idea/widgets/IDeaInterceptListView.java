package com.tallanix.idea.widgets;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class IDeaInterceptListView extends ListView{
    private float mLastX;
    private float mLastY;

    // 是否正在横向滑动
    private boolean mIsIntercept = false;

    public IDeaInterceptListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        final int action = MotionEventCompat.getActionMasked(ev);
        // A move is left to the child row when horizontal travel exceeds 1.2 times vertical travel
        // (dx 30, dy 20 gives 24 < 30). The list then keeps leaving moves to the child until
        // ACTION_UP or ACTION_CANCEL.
        if (action == MotionEvent.ACTION_MOVE && (Math.abs(mLastY - ev.getY()) * 1.2f < Math.abs(mLastX - ev.getX()) || mIsIntercept)) {
            mLastX = ev.getX();
            mLastY = ev.getY();
            mIsIntercept = true;
        } else {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIsIntercept = false;
            }
            mLastX = ev.getX();
            mLastY = ev.getY();
            intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }
}
