/*
 * Base view for step-by-step tutorial overlays. On each measure it records the screen size and
 * calls updateRects, which subclasses extend to build their bitmaps and positions. On each draw it
 * paints a translucent black layer and passes the current step to doDraw. The length of
 * mPositions, set by the subclass, is the number of steps.
 */
package com.tallanix.idea.utils.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.View;

import com.tallanix.idea.utils.WindowUtils;

public class TutorialView extends View {

	public interface OnTutorialFinishListener {
		void onTutorialFinished();
	}

	/**
	 * Alpha is out of 255, so the black layer lets about 22% of the screen show through.
	 */
	private static final int OPAQUE_APLHA = 200;

	protected int mWidth;
	protected int mHeight;
	protected RectF mBGRect;
	protected RectF[] mStepRectF;
	protected RectF[] mIndicateF;
	protected boolean[] mUserOval;
	protected Bitmap[] mBitmaps;
	protected Point[] mPositions;

	protected int mStep = 0;

	private Xfermode mEraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private OnTutorialFinishListener mListener;
	private Paint mPaint = new Paint();
	protected int mStatusHeight;

	public TutorialView(Context context, int statusHeight) {
		super(context);
		// init runs before mStatusHeight is assigned, so an override of init sees it as zero.
		init();
		mStatusHeight = statusHeight;
	}

	public void setTutorialListener(OnTutorialFinishListener listener) {
		mListener = listener;
	}

	public void updateTutorialStep() {
		mStep++;
		// Reaching the step count hands off to the listener instead of redrawing. With one step,
		// the first tap makes mStep 1 and finishes.
		if (mStep == mPositions.length && mListener != null) {
			mListener.onTutorialFinished();

		} else {
			invalidate();
		}
	}

	protected void init() {
		mBGRect = new RectF();
	}

	protected void updateRects() {
		mBGRect.set(getLeft(), getTop(), mWidth, mHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = WindowUtils.getScreenWidth(getContext());
		mHeight = WindowUtils.getScreenHeight(getContext());
		updateRects();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));

		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAlpha(OPAQUE_APLHA);
		mPaint.setXfermode(null);
		canvas.drawRect(mBGRect, mPaint);

		doDraw(canvas, mStep);
	}

	protected void doDraw(Canvas canvas, int step) {

	}

}
