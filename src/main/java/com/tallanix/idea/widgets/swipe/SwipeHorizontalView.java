/*
 * Lets a list row slide its front view left to uncover buttons on the right, decided by the
 * concrete subclass through its layout, open width and hit tests. onInterceptTouchEvent records
 * the down point, onTouchEvent moves the front view's margins while dragging and on release snaps
 * it open or closed, and a still tap on a fully open row is routed to the edit or delete listener.
 * The open state is stored in the shared IdeaItem's isPinned flag, so setContent can restore it
 * when a row is rebound.
 */
package com.tallanix.idea.widgets.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.WindowUtils;

public abstract class SwipeHorizontalView extends RelativeLayout {

    /**
     * Summed x and y distance in pixels from the down point beyond which a touch stops counting as
     * a tap: dx 30 plus dy 25 is 55, which is no longer still.
     */
    private static final float FINGER_MOTION_TOLERANCE = 50;

    protected IdeaItem mItem;

    protected OnSwipeClickListener mListener;
    protected OnSwipeListener mSwipeListener;

    private View mFrontView;
    private int mRightMagin;

    private float mLastX;
    private float mLastY;

    private float mFingerX;
    private float mFingerY;
    private boolean mFingerIsStill = false;

    //if the left and right scroll is valid
    private boolean mIsIntercept = false;
    /**
     * When true, down, move and release no longer drag or snap the row, though a still ACTION_UP
     * can still reach the button check.
     */
    private boolean mInterceptScroll = false;

    private int mPosition = 0;
    protected int mLeftPadding = 0;


    public SwipeHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // layoutResouceId and rightMargin run during this super-constructor chain, before subclass
        // fields are initialised, so they must not rely on subclass instance state; the inflated
        // layout must contain R.id.front_views.
        LayoutInflater.from(context).inflate(layoutResouceId(), this);
        mFrontView = findViewById(R.id.front_views);
        mLeftPadding = WindowUtils.dip2px(getContext(), 10);
        mRightMagin = rightMargin();
    }

    public void setSwipeListeners(OnSwipeClickListener listener, OnSwipeListener swipeListener) {
        mListener = listener;
        mSwipeListener = swipeListener;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Rebinding a recycled row restores its open or closed position from the item rather than from
     * whatever the view showed before.
     */
    public void setContent(IdeaItem item) {
        mItem = item;
        LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
        if (item.isPinned) {
            lp.rightMargin = mRightMagin;
            lp.leftMargin = -lp.rightMargin;
        } else {
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
        mFrontView.setLayoutParams(lp);
    }

    public void setIsIntercept(boolean isIntercept) {
        mInterceptScroll = isIntercept;
    }

    /**
     * Closes the row and clears the item's pinned flag; setContent must have been called first, as
     * mItem is used without a null check.
     */
    public void resetSlide() {
        if (mItem.isPinned) {
            LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            mFrontView.setLayoutParams(lp);
        }
        mItem.isPinned = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // The down point is stored here because a child may consume the down event, so
        // onTouchEvent might never see it, yet moves are measured from it.
        if (action == MotionEvent.ACTION_DOWN && !mInterceptScroll) {
            mLastX = ev.getX();
            mLastY = ev.getY();

            mFingerX = mLastX;
            mFingerY = mLastY;
            mFingerIsStill = true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumeEvent = true;

        int action = ev.getAction();

        updateFingerIsStillStatus(ev);
        if (action == MotionEvent.ACTION_DOWN && !mInterceptScroll) {
            mIsIntercept = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mInterceptScroll) {
            LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
            if (Math.abs(mLastY - ev.getY()) * 1.2f < Math.abs(mLastX - ev.getX()) || mIsIntercept) {
                // Finger moving left widens the right margin: lastX 300 to x 280 adds 20, and the
                // mirrored left margin of -20 slides the view 20 px left. Dragging right is
                // clamped at 0.
                lp.rightMargin += (mLastX - ev.getX());
                if (lp.rightMargin < 0) {
                    lp.rightMargin = 0;
                }
                lp.leftMargin = -lp.rightMargin;

                mLastX = ev.getX();
                mLastY = ev.getY();
                mIsIntercept = true;
                mFrontView.setLayoutParams(lp);
            } else {
                consumeEvent = false;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            if (!mInterceptScroll) {
                float upX = ev.getX();
                LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
                // Any release of a drag to the right of the down point closes the row, however far
                // it was dragged; a tap goes on to the button check.
                if (upX > mFingerX && !mFingerIsStill) {
                    mItem.isPinned = false;
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    mFrontView.setLayoutParams(lp);
                    return consumeEvent;
                }
                // With an open width of 200, releasing at 50 or more snaps fully open to 200, and
                // anything less snaps shut.
                if (lp.rightMargin >= mRightMagin / 4) {
                    mItem.isPinned = true;
                    lp.rightMargin = mRightMagin;
                } else if (lp.rightMargin < mRightMagin / 2) {
                    mItem.isPinned = false;
                    lp.rightMargin = 0;
                }
                lp.leftMargin = -lp.rightMargin;
                mFrontView.setLayoutParams(lp);
            }

            // Runs even when drag handling is off, so a tap still reaches the buttons.
            if (mFingerIsStill && action == MotionEvent.ACTION_UP) {
                if (triggerButtonClicked(ev.getX())) {
                    LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    mItem.isPinned = false;
                    mFrontView.setLayoutParams(lp);
                }
            }
        } else {
            consumeEvent = super.onTouchEvent(ev);
        }

        return consumeEvent;
    }

    /**
     * Once cleared, the flag stays false until the next ACTION_DOWN sets it again.
     */
    private void updateFingerIsStillStatus(MotionEvent ev) {
        if (mFingerIsStill) {
            float diffX = Math.abs(ev.getX() - mFingerX);
            float diffY = Math.abs(ev.getY() - mFingerY);
            float distance = diffX + diffY;
            if (distance > FINGER_MOTION_TOLERANCE) {
                mFingerIsStill = false;
            }
        }
    }

    private boolean triggerButtonClicked(float upX) {
        boolean triggerQuit = false;
        // The x is shifted by the 10 dp left padding before the subclass hit tests. Buttons
        // respond only when the row sits exactly at its full open width, edit is checked before
        // delete, and true is returned only after a listener ran, so the caller then closes the
        // row.
        int valueX = (int) (upX - mLeftPadding);
        LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
        if (lp.rightMargin == mRightMagin) {
            if (canTriggerEdit(valueX)) {
                mListener.onEditClicked(mItem, mPosition);
            } else if (canTriggerDelete(valueX)) {
                mListener.onDeleteClicked(mItem);
            } else {
                return triggerQuit;
            }
            triggerQuit = true;
        }
        return triggerQuit;
    }

    public interface OnSwipeListener {
        void onSwipeStart();
    }


    public interface OnSwipeClickListener {
        public void onEditClicked(IdeaItem item, int position);

        public void onDeleteClicked(IdeaItem item);
    }

    abstract public int rightMargin();
    abstract public boolean canTriggerEdit(float upX);
    abstract public boolean canTriggerDelete(float upX);
    abstract public int layoutResouceId();
}
