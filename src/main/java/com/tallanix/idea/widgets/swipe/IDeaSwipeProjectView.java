/*
 * Renders a project item as a list row whose front panel the user drags left to reveal a delete
 * button, and reports taps to an OnSwipeClickListener. onInterceptTouchEvent records the
 * touch-down point and claims mostly horizontal drags from child views; onTouchEvent then moves
 * the front panel by shifting its left and right margins together, snaps it open or closed on
 * release, and hit-tests taps. The open state lives in the bound item's isPinned flag, so
 * setContent and setSwipeListeners must run before any touch arrives.
 */
package com.tallanix.idea.widgets.swipe;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.utils.WindowUtils;

//滑动面板封装
public class IDeaSwipeProjectView extends RelativeLayout {

    /**
     * Called on each touch-down that reaches onTouchEvent while swiping is enabled.
     */
    public interface OnSwipeListener {
        void onSwipeStart();
    }

    /**
     * Receives the bound item when the closed front is tapped or the revealed delete button is
     * tapped.
     */
    public interface OnSwipeClickListener {
        void onSwipeFrontClicked(SingleProjectItem doc);
        void onDeleteClicked(SingleProjectItem doc);
    }

    /**
     * Pixel limit on the summed x and y distance from the touch-down point for a gesture to still
     * count as a tap.
     */
    private static final float FINGER_MOTION_TOLERANCE = 50;
    protected OnSwipeListener mSwipeListener;
    protected OnSwipeClickListener mListener;
    protected SingleProjectItem mItem;

    /**
     * Previous touch point, the reference for each move delta.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Touch-down point, the origin for the tap tolerance and the release-direction check.
     */
    private float mFingerX;
    private float mFingerY;

    private boolean mFingerIsStill = false;
    /**
     * Set once a horizontal drag is claimed, so later moves keep being intercepted; cleared on the
     * next touch-down in onTouchEvent.
     */
    private boolean mIsIntercept = false;
    /**
     * Set through setIsIntercept; while true, touch-downs are not recorded and dragging and
     * snapping are skipped.
     */
    private boolean mInterceptScroll = false;

    private int mPosition = 0;
    /**
     * Tolerance of 10 dp around the buttons, also subtracted from the tap x before hit-testing.
     */
    protected int mLeftPadding = 0;

    private View mFrontView;
    private View mDeleteView;
    /**
     * Width in pixels of the revealed strip, read once at construction; the panel is fully open
     * only when its right margin equals this.
     */
    private int mRightMagin;


    private TextView mNameTV;
    private TextView mDateTV;
    private TextView mBriefTV;

    public IDeaSwipeProjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The overridable layoutResouceId() and rightMargin() are called during construction, so
        // overrides run before a subclass's own fields are assigned and must not depend on them.
        LayoutInflater.from(context).inflate(layoutResouceId(), this);
        mFrontView = findViewById(R.id.front_views);

        mDeleteView = findViewById(R.id.iv_delete);
        mNameTV = (TextView) findViewById(R.id.docTitleTV);
        mDateTV = (TextView) findViewById(R.id.docDateTV);
        mBriefTV = (TextView) findViewById(R.id.docBriefTV);

        mLeftPadding = WindowUtils.dip2px(getContext(),10);
        mRightMagin = rightMargin();
    }

    public void setSwipeListeners(OnSwipeClickListener listener, OnSwipeListener swipeListener){
        mListener = listener;
        mSwipeListener = swipeListener;
    }


    public int rightMargin() {
        return WindowUtils.dip2px(getContext(),60);
    }

    public int layoutResouceId() {
        return R.layout.view_list_doc;
    }

    public void setPosition(int position){
        mPosition = position;
    }

    public void setContent(SingleProjectItem item){

        mNameTV.setText(item.projectName);
        mDateTV.setText(item.updateDate);
        mBriefTV.setText(item.brief);

        mItem = item;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFrontView.getLayoutParams();
        // Restores the item's saved slide state, so rebinding this view to another item shows that
        // item's position rather than the previous one's.
        if(item.isPinned) {
            lp.rightMargin = mRightMagin;
            lp.leftMargin = -lp.rightMargin;
        }else{
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
        mFrontView.setLayoutParams(lp);
    }

    public boolean canTriggerEdit(float x){
        return false;
    }

    public boolean canTriggerDelete(float x){
        int left = mDeleteView.getLeft() - mLeftPadding;
        int right = mDeleteView.getRight() + mLeftPadding;
        return x >= left && x <= right;
    }

    public void setIsIntercept(boolean isIntercept) {
        mInterceptScroll = isIntercept;
    }

    /**
     * Needs a bound item; margins are cleared only if it was pinned, but the flag always ends
     * false.
     */
    public void resetSlide() {
        if(mItem.isPinned) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFrontView.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            mFrontView.setLayoutParams(lp);
        }
        mItem.isPinned = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        final int action = MotionEventCompat.getActionMasked(ev);

        // Only a touch-down with swiping enabled records the start point and resets tap tracking;
        // the framework calls this before onTouchEvent for the same event.
        if(action == MotionEvent.ACTION_DOWN && !mInterceptScroll){
            mLastX = ev.getX();
            mLastY = ev.getY();
            
            mFingerX = mLastX;
            mFingerY = mLastY;
            mFingerIsStill = true;
            result = super.onInterceptTouchEvent(ev);
        }else if(action == MotionEvent.ACTION_MOVE){
            float diffX = Math.abs(mLastX - ev.getX());
            // A move counts as horizontal when its x distance exceeds 1.2 times its y distance;
            // e.g. dx 40 and dy 30 gives 36 < 40, while dy 35 gives 42 and leaves the event to
            // children.
            if (Math.abs(mLastY - ev.getY()) * 1.2f < Math.abs(mLastX - ev.getX())
                    || mIsIntercept) {
                // Horizontal moves under 30 pixels from the recorded point stay with children;
                // from 30 on the drag is claimed and its later events come to onTouchEvent.
                if (diffX < 30) {
                    return false;
                }
                mIsIntercept = true;
            } else {
                result = super.onInterceptTouchEvent(ev);
            }
        }else{
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = true;
        int action = MotionEventCompat.getActionMasked(ev);

        updateFingerIsStillStatus(ev);

        if (action == MotionEvent.ACTION_DOWN && !mInterceptScroll) {

            mSwipeListener.onSwipeStart();
            mIsIntercept = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mInterceptScroll) {

            LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
            // Dragging left grows the right margin by the distance since the last event; the clamp
            // stops the panel sliding right of its rest place, and the matching negative left
            // margin shifts it without changing its width.
            lp.rightMargin += mLastX - ev.getX();
            if (lp.rightMargin < 0)
                lp.rightMargin = 0;
            lp.leftMargin = -lp.rightMargin;

            mLastX = ev.getX();
            mLastY = ev.getY();

            mFrontView.setLayoutParams(lp);

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {


            if(!mInterceptScroll) {
                final float x = ev.getX();
                LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
                // A drag released to the right of the touch-down point always closes the row and
                // skips click handling; a tap goes on to it.
                if (x > mFingerX && !mFingerIsStill) {
                    mItem.isPinned = false;
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    mFrontView.setLayoutParams(lp);
                    return result;
                }

                // Any margin of at least a quarter of mRightMagin opens fully; anything less is
                // also below half, so it closes. Example: mRightMagin 180 gives 45, so a release
                // at 50 pins at 180 and one at 40 returns to 0.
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

                // Only a gesture that stayed within FINGER_MOTION_TOLERANCE, and was not cancelled,
                // is treated as a click.
                if (mFingerIsStill && action == MotionEvent.ACTION_UP) {
                    // A handled tap closes the row, including after a delete press on an open row.
                    if(triggerButtonClicked(ev.getX())){
                        LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
                        lp.leftMargin = 0;
                        lp.rightMargin = 0;
                        mItem.isPinned = false;
                        mFrontView.setLayoutParams(lp);
                    }
                }
        }else{
            result = super.onTouchEvent(ev);
        }
        return result;
    }


    /**
     * Once the gesture drifts past the tolerance it stays non-still until the next recorded
     * touch-down; e.g. (100,100) to (130,125) sums to 55 and ends tap status.
     */
    private void updateFingerIsStillStatus(MotionEvent event){
        if(mFingerIsStill){
            if(Math.abs(event.getX() - mFingerX) + Math.abs(event.getY() - mFingerY) > FINGER_MOTION_TOLERANCE){
                mFingerIsStill = false;
            }
        }
    }

    /**
     * Buttons are tested only when the panel is exactly fully open, and a front tap is reported
     * only when exactly closed; any other margin returns false. An edit hit returns true without
     * calling the listener, and mListener must be non-null.
     */
    private boolean triggerButtonClicked(float x){
        boolean result = false;
        int valueX = (int) (x - mLeftPadding);
        LayoutParams lp = (LayoutParams) mFrontView.getLayoutParams();
        if(lp.rightMargin == mRightMagin){
            if(canTriggerEdit(valueX)){
                result = true;
            }else if(canTriggerDelete(valueX)){
                mListener.onDeleteClicked(mItem);
                result = true;
            }else{
                result = false;
            }
        }else if(lp.rightMargin == 0){
            mListener.onSwipeFrontClicked(mItem);
            result = true;
        }
        return result;
    }


}
