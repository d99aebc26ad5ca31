/*
 * Places idea cards and plus buttons on a circle and rotates them with drags and flings. onLayout
 * spaces the children at equal angles starting from mStartAngle. dispatchTouchEvent shifts that
 * angle as the finger moves; on release it posts either FlingRunnable, a decaying spin, or
 * RotateRunnable, a ten-step snap to a degree from CircleHelper. mForeItems holds the current
 * level's ideas; with more than five, onLayout rebinds card contents from it using mCurrentIndex,
 * so a longer list cycles through a fixed set of card views. enterChild, leaveChild and
 * updateLeaveChild keep stacks of parent ids and angles for nested levels and rebuild through
 * updateLayout. init must set the listener before any add, remove or rebuild, since
 * updateChildCount calls it.
 */
package com.tallanix.idea.widgets;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.ui.interfaces.IDeaSimpleAnimListener;
import com.tallanix.idea.utils.circle.CardItem;
import com.tallanix.idea.utils.circle.CircleHelper;
import com.tallanix.idea.utils.circle.CircleViewHelper;
import com.tallanix.idea.utils.circle.PlusItem;
import com.tallanix.idea.utils.circle.TagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class IDeaCircleLayout extends ViewGroup implements View.OnTouchListener {
    /**
     * Speed-weight threshold: a release within 200 ms whose weight is below this is passed to the
     * children as a tap.
     */
    private static final int FLINGABLE_VALUE = 50;
    // Set to STATE_FIXED_POSITION when item count is 5 or 6.
    private static final int STATE_FIXED_POSITION = 1;
    // Set to STATE_OVERLAY_POSITION when item count is bigger than 6.
    private static final int STATE_OVERLAY_POSITION = 2;
    // Set to STATE_RANDOM_POSITION when item count is 4 or less.
    private static final int STATE_RANDOM_POSITION = 0;

    // Touch-down position, used to detect dragging.
    private float downX;
    private float downY;
    // Last touch position, used to calculate the rotation angle.
    private float mLastX;
    private float mLastY;
    /**
     * Angle in degrees of the first child. onLayout steps from it, and touch moves and both
     * runnables change it. updateLayout resets it to 150.
     */
    private double mStartAngle = 90;
    /**
     * Total rotation since ACTION_DOWN; divided by the elapsed time to get the fling speed.
     */
    private float mDeltaAngle;
    private long mDownTime;
    /**
     * mLength holds the measured height and mRadius the smaller of width and height. Positions use
     * half of mRadius as the centre offset.
     */
    private int mLength;
    private int mRadius;
    /**
     * true if the scroller is moved by flinging
     */
    private boolean mIsFling;
    /**
     * we do not perform long click if we do dragging the circle
     */
    private boolean mInterceptLongClick = false;
    /**
     * Receives card, plus and visibility callbacks. Several paths use it directly, so it must be
     * set through init before clicks, adds, removes or rebuilds happen.
     */
    private OnIDeaListener mListener;
    private SingleProjectItem mProjectItem;
    // Used to trigger RotateRunnable to rotate the ViewGroup.
    private boolean mNeedResetRotation = false;
    /**
     * True when the last move step raised mStartAngle. It is passed with mChildCount to
     * calculateRotateResetDegree.
     */
    private boolean mIsClockwise = false;
    // When child count > 5, mCurrentIndex will be used to calculate ideaItem.
    private int mCurrentIndex = 0;
    /**
     * Number of ideas at this level. It can exceed the number of card views, because updateLayout
     * creates views only for the first six.
     */
    private int mChildCount = 0;
    private int mPositionState = STATE_RANDOM_POSITION;

    /**
     * Parent id of the level currently shown; addChild stamps it onto new items. mTopParentId is
     * the value leaveChild falls back to once the level stack is empty.
     */
    private long mLocalParentId = -1;
    private long mTopParentId = -1;
    /**
     * During a drag or fling the long click is refused by returning false. With no listener set,
     * the event is consumed by returning true.
     */
    private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // If is flinging or come from drag, intercept long click event.
            if (mIsFling || mInterceptLongClick) {
                return false;
            }

            if (null != mListener) {
                return mListener.onCardsLongClicked(v);
            }
            return true;
        }
    };

    /**
     * Counts clicks inside the 500 ms window that separates a single click from a double click.
     */
    private int clickTime = 0;
    private View.OnClickListener mSingleClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mIsFling || mInterceptLongClick) {
                return;
            }

            TagInfo tag = (TagInfo) v.getTag();
            if (mChildCount > 6 && CircleHelper.isDegreeEqual(tag.degree, 90)) {
                // 超过6个时，位于90度的卡片点了也没效果.
                return;
            }

            // The first click sets the count to 1 and posts a 500 ms check, and a second click
            // before then makes it 2 and posts another. The first check to run clears every
            // pending callback on uiHandler, so exactly one callback fires: double if the count is
            // above 1. It then resets the count.
            clickTime++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.removeCallbacksAndMessages(null);
                    if (clickTime > 1) {
                        mListener.onCardsDoubleClicked(v);
                    } else {
                        mListener.onCardsSingleClicked(v);
                    }
                    clickTime = 0;
                }
            }, 500);
        }
    };

    /**
     * Reports the plus view's current child index, which onLayout rewrites on each pass. Ignored
     * while dragging or flinging.
     */
    private View.OnClickListener mPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsFling || mInterceptLongClick) {
                return;
            }
            TagInfo tagInfo = (TagInfo) v.getTag();
            mListener.onPlusClicked(tagInfo.index);
        }
    };

    private Handler uiHandler = new Handler();
    // Used for transfer position and area.
    private CircleHelper mHelper = new CircleHelper();
    // Used to store local-parent id when layer up or layer down in this layout.
    private Stack<Long> mLevels = new Stack<>();
    /**
     * One start angle is pushed per enterChild and popped per leaveChild, so it moves in step with
     * mLevels.
     */
    private Stack<Double> mAngles = new Stack<>();
    // Used to store localized ideaItems, especially when child count > 6.
    private ArrayList<IdeaItem> mForeItems = new ArrayList<>();
    /**
     * Obtained once and cleared on each ACTION_DOWN, so velocities cover only the current gesture.
     */
    private VelocityTracker mTracker = VelocityTracker.obtain();
    private FlingRunnable mFlingRunnable = new FlingRunnable();
    private RotateRunnable mDestinationRunnable = new RotateRunnable();


    /**
     * The OnTouchListener returns false, leaving rotation to dispatchTouchEvent.
     */
    public IDeaCircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * 设置最上层的parentId
     */
    public void setTopLevelParentId(long topParentId) {
        // Also resets the current level. leaveChild returns mTopParentId once the stack empties,
        // so this should be set before entering children.
        mLocalParentId = topParentId;
        mTopParentId = topParentId;
    }

    /**
     * Set OnIDeaListener and Data.
     */
    public void init(SingleProjectItem projectItem, OnIDeaListener listener) {
        mProjectItem = projectItem;
        mListener = listener;
        // Measurement does not use the LayoutParams size: onMeasure measures each child exactly at
        // PlusSize or CardSize.
        View view = CircleViewHelper.createPlusView(getContext());
        this.addView(view, new LayoutParams(mRadius / CircleViewHelper.PERCENT_CHILD_PLUS,
                mRadius / CircleViewHelper.PERCENT_CHILD_PLUS));
    }

    public void init(SingleProjectItem projectItem, List<IdeaItem> datas, OnIDeaListener listener) {
        mProjectItem = projectItem;
        mListener = listener;
        updateLayout(datas);
    }

    /**
     * 进入下层
     */
    public void enterChild(long localProjectId, final List<IdeaItem> datas) {
        // The angle and the new parent are pushed before animating. Old views are removed only
        // when the zoom-out (scale 2, fade) ends; then animationBack rebuilds the level and zooms
        // back to scale 1.
        mAngles.push(mStartAngle);
        mLocalParentId = localProjectId;
        mLevels.push(mLocalParentId);


        animate().scaleX(2).scaleY(2).alpha(0).setDuration(500).setListener(new IDeaSimpleAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeAllViews();
                animationBack(datas);
            }
        }).start();
    }

    /**
     * updateLayout resets mStartAngle to 150, so a child level starts from a fixed angle. The
     * parent's angle stays on mAngles.
     */
    private void animationBack(List<IdeaItem> datas) {
        updateLayout(datas);
        animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).setListener(new IDeaSimpleAnimListener()).start();
    }

    /**
     * 退回上一层，返回上一层的parentId
     */
    public long leaveChild() {
        // Only updates state; the caller loads data for the returned id and passes it to
        // updateLeaveChild. It needs an unmatched enterChild first, otherwise Stack.pop throws
        // EmptyStackException. For example, after entering A then B, the first call returns A and
        // the second returns mTopParentId.
        mLevels.pop();
        mStartAngle = mAngles.pop();
        if (mLevels.isEmpty()) {
            mLocalParentId = mTopParentId;
        } else {
            mLocalParentId = mLevels.peek();
        }
        return mLocalParentId;
    }

    public void updateLeaveChild(final List<IdeaItem> datas) {
        // Shrinks to 0.1 and fades, then removes all views and rebuilds through animationEnter.
        animate().scaleX(0.1F).scaleY(0.1F).alpha(0).setDuration(500).setListener(new IDeaSimpleAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeAllViews();
                animationEnter(datas);
            }
        }).start();
    }

    private void animationEnter(List<IdeaItem> datas) {
        // The angle leaveChild restored outlives the rebuild, which starts at 150 degrees.
        double angle = mStartAngle;
        updateLayout(datas);
        mStartAngle = angle;
        animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).setListener(new IDeaSimpleAnimListener()).start();
    }

    /**
     * Reset alpha of all children.
     */
    public void resetAlpha() {
        for (int i = 0; i < this.getChildCount(); i++) {
            getChildAt(i).setAlpha(1.0f);
        }
    }

    /**
     * If view is dragged in plus view, return value of plus index tag;
     * otherwise return -1
     */
    public int inPlus(int x, int y) {

        // Hit tests use the rectangles from the last onLayout, each child's box grown by 100 px on
        // every side.
        PlusItem destPlus = mHelper.getDestPlus(x, y);

        if (destPlus == null) {
            return -1;
        }

        return destPlus.index;
    }

    /**
     * index is a child view index, not a position in mForeItems.
     */
    public void animateView(int index, float ratio) {
        getChildAt(index).setScaleX(ratio);
        getChildAt(index).setScaleY(ratio);
    }

    public void animateViewToNormal() {
        for (int i = 0; i != this.getChildCount(); i++) {
            this.getChildAt(i).setScaleX(1.0f);
            this.getChildAt(i).setScaleY(1.0f);
        }
    }

    /**
     * If view is dragged onto another card, return that card's index;
     * otherwise return -1.
     */
    public int inCard(long id, int x, int y) {
        // With more than six ideas, getDestCard is told to use overlay mode. The result is -1 when
        // no card is hit or when the hit card has the dragged id.
        CardItem destCard = mHelper.getDestCard(mChildCount > 6, x, y);

        if (destCard == null || id == destCard.id) {
            return -1;
        }

        return destCard.index;
    }

    public boolean addChild(IdeaItem data, int x, int y) {
        PlusItem destPlus = mHelper.getDestPlus(x, y);
        // A plus whose index is -1 is rejected the same as no hit.
        if (destPlus == null || -1 == destPlus.index) {
            return false;
        }

        return addChild(data, destPlus);
    }

    public boolean addChild(IdeaItem data, int index) {
        PlusItem plusItem = mHelper.getDestPlus(index);
        if (null == plusItem || -1 == plusItem.index) {
            return false;
        }

        return addChild(data, plusItem);
    }

    /**
     * Same hit test as inCard, but returns the target card's id rather than its index, or -1.
     */
    public long insertChild(long id, int x, int y) {
        CardItem destCard = mHelper.getDestCard(mChildCount > 6, x, y);

        if (destCard == null || id == destCard.id) {
            return -1;
        }

        return destCard.id;
    }

    public void removeChild(int childIndex, long id, double degree) {
        // With six or fewer ideas each one has its own view, so the item is dropped from
        // mForeItems by id and its views are removed.
        if (mChildCount <= 6) {
            int deleteIndex = -1;
            for (int i = 0; i != mForeItems.size(); i++) {
                IdeaItem data = mForeItems.get(i);
                if (data.id == id) {
                    deleteIndex = i;
                    break;
                }
            }

            if (-1 != deleteIndex) {
                mForeItems.remove(deleteIndex);
            }

            CircleViewHelper.removeChildAndPlusViews(this, childIndex);
        } else {
            // With more ideas the views are reused: the data slot comes from the card's degree
            // offset by mCurrentIndex and wraps once past the end. For example, offset 3 with
            // mCurrentIndex 5 over 7 items gives 8, which wraps to 1.
            int removeIndex = CircleHelper.getIndexBaseOnLeftCorner(degree);
            removeIndex = removeIndex + mCurrentIndex;
            if (removeIndex >= mForeItems.size()) {
                removeIndex = removeIndex - mForeItems.size();
            }
            mForeItems.remove(removeIndex);
            requestLayout();
        }

        mChildCount--;
        updateChildCount();
        // When the last idea goes, a lone plus view is added back, matching what updateLayout
        // builds for empty data.
        if (mChildCount == 0) {
            View view = CircleViewHelper.createPlusView(getContext());
            this.addView(view, new LayoutParams(mRadius / CircleViewHelper.PERCENT_CHILD_PLUS,
                    mRadius / CircleViewHelper.PERCENT_CHILD_PLUS));
        }

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as they are, whatever the measure mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mLength = getMeasuredHeight();
        mRadius = Math.min(getMeasuredWidth(), getMeasuredHeight());
        int count = getChildCount();

        // CardSize and PlusSize are static on CircleViewHelper, so each measure pass overwrites
        // the values for every instance. Both come from integer division of mRadius.
        CircleViewHelper.CardSize = mRadius / CircleViewHelper.PERCENT_CHILD_CARD;
        CircleViewHelper.PlusSize = mRadius / CircleViewHelper.PERCENT_CHILD_PLUS;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Every child must carry a TagInfo tag; it is cast here and its isPlus flag picks the
            // size.
            TagInfo tagInfo = (TagInfo) child.getTag();
            child.measure(MeasureSpec.makeMeasureSpec(tagInfo.isPlus ? CircleViewHelper.PlusSize : CircleViewHelper.CardSize
                    , MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tagInfo.isPlus ? CircleViewHelper.PlusSize : CircleViewHelper.CardSize, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // Hit rectangles are rebuilt on each pass so they match the new positions.
            mHelper.resetCardsAndPlus();
            // Calculate current index base on mStartAngle
            if (mChildCount > 5) {
                mCurrentIndex = CircleHelper.calculateCurrentIndex(mStartAngle, mCurrentIndex, mForeItems.size());
            }

            // Adds one full turn to a negative start angle before positions are computed.
            if (mStartAngle < 0) {
                mStartAngle += 360;
            }

            double angle = mStartAngle;
            // 360 / childCount is integer division, done before the widening to float. Seven
            // children give 51 degrees, not 51.43, so the last gap is wider. Plus views count as
            // children here.
            float angleDelay = (360 / childCount);
            for (int a = 0; a < childCount; a++) {
                if (angle != 0) {
                    // Java's % keeps the sign, so a negative angle stays negative after reduction.
                    angle = angle % 360;
                }

                View v = getChildAt(a);
                TagInfo tagInfo = (TagInfo) v.getTag();
                // Rewritten on each pass so click handlers and hit tests see the child's current
                // position.
                tagInfo.index = a;

                int childWidth = tagInfo.isPlus ? CircleViewHelper.PlusSize : CircleViewHelper.CardSize;
                // Child centres sit on a circle of this radius around the middle of a square of
                // side mRadius, centred vertically in mLength. For example, with mRadius 600, a
                // 100 px child at angle 0 gets left = 300 + round(250 - 50) = 500, so its right
                // edge touches 600.
                float radius = (mRadius - childWidth) / 2f;
                int left = mRadius / 2
                        + (int) Math
                        .round(radius
                                        * Math.cos(Math.toRadians(angle))
                                        - (childWidth / 2f)
                        );

                // Screen y grows downward, so 90 degrees is directly below the centre.
                int top = mRadius / 2 + (int) Math
                        .round(radius
                                        * Math.sin(Math.toRadians(angle)) - (childWidth / 2f)
                        ) + (mLength - mRadius) / 2;


                v.layout(left, top, left + childWidth, top + childWidth);
                int cacheRegion = 100;
                // The hit rectangle reaches 100 px beyond the child on each side, so drops near a
                // child still count, and rectangles of neighbouring children can overlap.
                Rect hitRect = new Rect(left - cacheRegion, top - cacheRegion, left + childWidth + cacheRegion, top
                        + childWidth + cacheRegion);

                if (!tagInfo.isPlus) {
                    IDeaCardView card = (IDeaCardView) v;
                    tagInfo.degree = angle;
                    if (mChildCount > 5) {
                        // Card content is rebound from mForeItems on each pass: the slot offset
                        // from the angle plus mCurrentIndex, wrapped once either way. For example,
                        // with 8 items, mCurrentIndex 6 and offset 3, the slot is 9, which wraps
                        // to 1.
                        int delIndex = CircleHelper.calculateCurrentDelta(angle);

                        // Add mCurrentIndex to delIndex for data array index
                        int destIndex = delIndex + mCurrentIndex;

                        // Fix index if array index is out of bound
                        if (destIndex >= mForeItems.size()) {
                            destIndex = destIndex - mForeItems.size();
                        } else if (destIndex < 0) {
                            destIndex = destIndex + mForeItems.size();
                        }

                        IdeaItem ideaItem = mForeItems.get(destIndex);
                        tagInfo.id = ideaItem.id;
                        card.setContent(ideaItem.type, ideaItem.content);
                    }

                    mHelper.addCard(tagInfo.degree, tagInfo.index, tagInfo.id, hitRect);
                    v.setOnLongClickListener(mLongClick);
                    v.setOnClickListener(mSingleClick);
                } else {
                    v.setOnClickListener(mPlusClick);
                    mHelper.addPlus(angle, tagInfo.index, hitRect);
                }
                angle += angleDelay;
            }

            // One-shot flag: the first layout after a rebuild or a count change into five or more
            // ideas posts a snap.
            if (mNeedResetRotation) {
                mNeedResetRotation = false;
                mDestinationRunnable.setResetDegree(mHelper.calculateRotateResetDegree(mIsClockwise, mChildCount));
                post(mDestinationRunnable);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the children see the event, so dragging over a card still rotates the
        // circle.
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                mLastX = x;
                mLastY = y;
                mDownTime = System.currentTimeMillis();
                mDeltaAngle = 0;
                mTracker.clear();
                // A touch during a fling stops it and consumes the down, so that tap does not
                // reach a child.
                if (mIsFling) {
                    removeCallbacks(mFlingRunnable);
                    mIsFling = false;
                    return true;
                }
                mTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares the previous point with the down point, so detection lags by one event.
                // Movement over 20 px (horizontal plus vertical) blocks clicks until the finger
                // lifts.
                if (Math.abs(mLastX - downX) + Math.abs(mLastY - downY) > 20) {
                    mInterceptLongClick = true;
                }
                mTracker.addMovement(event);
                mTracker.computeCurrentVelocity(1000);
                // Both the previous and current points are turned into angles around the centre,
                // and their difference is added to the rotation. The sign flips by which quadrant
                // the current point is in, as CircleHelper decides.
                float start = CircleHelper.getAngle(mRadius, mLength, mLastX, mLastY);
                float end = CircleHelper.getAngle(mRadius, mLength, x, y);
                double lastAngle = mStartAngle;
                if (CircleHelper.isFirstOrFouthQuadrant(mRadius, mLength, x, y)) {
                    mStartAngle += (end - start);
                    mDeltaAngle += (end - start);
                } else {
                    mStartAngle += (start - end);
                    mDeltaAngle += (start - end);
                }

                mIsClockwise = mStartAngle - lastAngle > 0;

                requestLayout();
                mLastX = x;
                mLastY = y;
                break;

            case MotionEvent.ACTION_UP:
                mInterceptLongClick = false;
                float xVelocity = mTracker.getXVelocity();
                float yVelocity = mTracker.getYVelocity();
                // Weight is the summed velocity in pixels per second divided by 5; for example,
                // 400 and 300 give 140. A quick, slow release skips both fling and snap and goes
                // on to the children as a tap.
                int weight = (int) ((Math.abs(xVelocity) + Math.abs(yVelocity)) / 5);
                if (System.currentTimeMillis() - mDownTime < 200 && weight < FLINGABLE_VALUE) {
                    return super.dispatchTouchEvent(event);
                }
                if (weight > 700) {
                    weight = 700;
                }

                // Degrees dragged times weight per elapsed millisecond. For example, 60 degrees
                // over 150 ms at weight 700 gives 280, which flings; 30 degrees over 300 ms at
                // weight 140 gives 14, which does not.
                float angelPerSecond = mDeltaAngle * weight / (System.currentTimeMillis() - mDownTime);
                if (Math.abs(angelPerSecond) > 50 && !mIsFling) {
                    mFlingRunnable.setVelocity(angelPerSecond);
                    post(mFlingRunnable);
                    return true;
                }

                // With four or fewer ideas the circle stays where it was dropped.
                if (mPositionState != STATE_RANDOM_POSITION) {
                    mDestinationRunnable.setResetDegree(mHelper.calculateRotateResetDegree(mIsClockwise, mChildCount));
                    post(mDestinationRunnable);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the move and up events coming here even when no child took the
        // down.
        return true;
    }

    private boolean addChild(IdeaItem data, PlusItem plusItem) {
        // Stamps the project and current parent ids onto the item before it is stored.
        data.localProjectId = mProjectItem.projectId;
        data.localParentId = mLocalParentId;
        mChildCount++;
        updateChildCount();

        int count = getChildCount();
        // A single existing view means the layout holds only the lone plus, so the card goes in at
        // that plus's index.
        if (count == 1) {
            mForeItems.add(data);
            View view = CircleViewHelper.createContentView(getContext(), data.id, data.type, data.content);
            this.addView(view, plusItem.index, new LayoutParams(CircleViewHelper.CardSize, CircleViewHelper.CardSize));
        } else if (count == 2) {
            mForeItems.add(data);
            CircleViewHelper.addChildAndPlusViews(this, 2, data.id, data.type, data.content);
        } else {
            if (mChildCount > 6) {
                // Above six ideas no views are added; the item goes into mForeItems at a slot from
                // the plus degree plus mCurrentIndex, and the next layout rebinds the cards. The
                // test is > rather than >= because add at index size appends.
                int insertIndex = CircleHelper.getInsertIndex(plusItem.degree);
                insertIndex = insertIndex + mCurrentIndex;
                if (insertIndex > mForeItems.size()) {
                    insertIndex = insertIndex - mForeItems.size();
                }
                mForeItems.add(insertIndex, data);
                requestLayout();
            } else {
                // Integer division maps the plus view index to a data index. For example, plus 3
                // puts the item at 2, and the new views go in at 4 and 5.
                mForeItems.add((plusItem.index + 1) / 2, data);
                CircleViewHelper.addChildAndPlusViews(this, plusItem.index + 1, plusItem.index + 2, data.id, data.type
                        , data.content);
            }
        }
        return true;
    }

    /**
     * Adds views without removing any; enterChild and updateLeaveChild clear the views before
     * calling it. Only the first six ideas get views, and the rest live only in mForeItems. Null
     * or empty data yields one plus view.
     */
    private void updateLayout(List<IdeaItem> datas) {
        mForeItems.clear();
        mStartAngle = 150;
        // Set layout
        if (datas == null || datas.isEmpty()) {
            View v = CircleViewHelper.createPlusView(getContext());
            this.addView(v, new LayoutParams(mRadius / 6, mRadius / 6));
        } else {
            for (int i = 0; i != datas.size(); i++) {
                IdeaItem data = datas.get(i);
                mForeItems.add(data);
                if (i < 6) {
                    CircleViewHelper.addChildAndPlusViews(this, data.id, data.type, data.content);
                }
            }
        }

        mChildCount = datas == null ? 0 : datas.size();
        updateChildCount();

        if (mChildCount > 4) {
            // More than four ideas requests a snap on the next layout.
            mNeedResetRotation = true;
        }
        requestLayout();
    }

    private void updateChildCount() {
        // Three bands: above six is overlay, with the cards view reported visible; five or six is
        // fixed and requests a snap; four or fewer is random.
        if (mChildCount > 6) {
            mListener.onCardsViewVisibilityChanged(true);
            mPositionState = STATE_OVERLAY_POSITION;
        } else if (mChildCount > 4) {
            mListener.onCardsViewVisibilityChanged(false);
            mPositionState = STATE_FIXED_POSITION;
            mNeedResetRotation = true;
        } else {
            mListener.onCardsViewVisibilityChanged(false);
            mPositionState = STATE_RANDOM_POSITION;
        }
    }

    public interface OnIDeaListener {
        void onCardsViewVisibilityChanged(boolean visible);

        void onPlusClicked(int position);

        void onCardsSingleClicked(View view);

        void onCardsDoubleClicked(View view);

        boolean onCardsLongClicked(View view);
    }

    /**
     * Spreads the reset degree over ten steps 30 ms apart, subtracting a tenth each time; for
     * example, 45 degrees moves 4.5 per step. mIsFling stays true meanwhile so clicks are ignored.
     * setResetDegree must run before each post because it zeros the step count.
     */
    private class RotateRunnable implements Runnable {
        private int calCount = 0;

        private double velocity;

        public void setResetDegree(double velocityDegree) {
            mIsFling = false;
            calCount = 0;
            this.velocity = velocityDegree / 10;
        }

        @Override
        public void run() {
            if (calCount == 10) {
                mIsFling = false;
            } else {
                mIsFling = true;
                mStartAngle = mStartAngle - velocity;
                calCount++;
                requestLayout();
                postDelayed(this, 30L);
            }
        }
    }

    /**
     * Each 30 ms step adds a tenth of the speed to the angle and then divides the speed by 1.05.
     * It stops once the truncated speed falls below 50: a start of 280 moves for 36 steps. It then
     * snaps unless four or fewer ideas are shown.
     */
    private class FlingRunnable implements Runnable {

        private float angelPerSecond;

        public void setVelocity(float velocity) {
            mIsFling = false;
            angelPerSecond = velocity;
        }

        @Override
        public void run() {
            if ((int) Math.abs(angelPerSecond) < 50) {
                mIsFling = false;
                if (STATE_RANDOM_POSITION != mPositionState) {
                    mDestinationRunnable.setResetDegree(mHelper.calculateRotateResetDegree(mIsClockwise, mChildCount));
                    post(mDestinationRunnable);
                }
                return;
            }
            mIsFling = true;
            mStartAngle += (angelPerSecond / 10);
            angelPerSecond /= 1.05F;
            postDelayed(this, 30L);
            requestLayout();
        }
    }

}
