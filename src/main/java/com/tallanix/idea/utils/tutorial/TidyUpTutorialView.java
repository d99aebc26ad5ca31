/*
 * Shows a six-step tidy-up tutorial over the parent's dimmed background, drawing one finger hint
 * per step. Steps 2 to 4 also draw a square card bitmap beneath the hint, placed at mPoint, and
 * those three steps share one hint position offset from the card. updateRects runs on each measure
 * and rebuilds all bitmaps and positions, so the constructor only sizes the arrays to six, which
 * sets the step count.
 */
package com.tallanix.idea.utils.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.tallanix.idea.R;
import com.tallanix.idea.utils.WindowUtils;

public class TidyUpTutorialView extends TutorialView {

	/**
	 * Card image drawn only for steps 2 to 4; it is square, with side cardWidth.
	 */
	private Bitmap mCardBitmap;
	private Point mPoint;

	public TidyUpTutorialView(Context context, int statusHeight) {
		super(context, statusHeight);
		mPositions = new Point[6];
		mBitmaps = new Bitmap[6];
		mPoint = new Point();
	}

	@Override
	protected void updateRects() {
		super.updateRects();

		int fingerWidth = WindowUtils.dip2px(getContext(), 140);
		int fingerHeight = WindowUtils.dip2px(getContext(), 133);

		int cardWidth = WindowUtils.dip2px(getContext(), 80);

		mCardBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_card),
				cardWidth, cardWidth, true);
		mBitmaps[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_longtemp),
				fingerWidth, fingerHeight, true);
		mBitmaps[1] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_plus),
				fingerWidth, fingerHeight, true);
		mBitmaps[2] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_longclick),
				fingerWidth, fingerHeight, true);
		mBitmaps[3] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_click),
				fingerWidth, fingerHeight, true);
		mBitmaps[4] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_doubleclick),
				fingerWidth, fingerHeight, true);
		mBitmaps[5] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_tidy_result),
				fingerWidth, fingerHeight, true);

		// space is half of the width less 20dp; it pushes the card below the vertical centre of
		// the area under the status bar.
		int space = (mWidth - WindowUtils.dip2px(getContext(), 20)) / 2;

		int cardY = (mHeight - cardWidth - mStatusHeight) / 2 + space
				- WindowUtils.dip2px(getContext(), 20);

		mPoint = new Point((mWidth - cardWidth) / 2, cardY);

		mPositions[0] = new Point(WindowUtils.dip2px(getContext(), 100), mHeight - fingerHeight
				- WindowUtils.dip2px(getContext(), 60));
		mPositions[1] = new Point(mWidth / 2 - fingerWidth
				+ WindowUtils.dip2px(getContext(), 20), mHeight - fingerHeight
				- WindowUtils.dip2px(getContext(), 40));

		// Steps 2, 3 and 4 share one Point, placed one card width left of the card and 70dp below
		// its top, so the finger stays on the card across those steps.
		mPositions[4] = mPositions[3] = mPositions[2] = new Point(mPoint.x - cardWidth, cardY
				+ WindowUtils.dip2px(getContext(), 70));

		mPositions[5] = new Point(WindowUtils.dip2px(getContext(), 55), mHeight - cardWidth
				- mStatusHeight - WindowUtils.dip2px(getContext(), 170));
	}

	@Override
	protected void doDraw(Canvas canvas, int step) {
		super.doDraw(canvas, step);

		canvas.save();

		// The card is drawn first so the hint bitmap lands on top of it.
		if (step == 2 || step == 3 || step == 4) {
			canvas.drawBitmap(mCardBitmap, mPoint.x, mPoint.y, null);

		}
		canvas.drawBitmap(mBitmaps[step], mPositions[step].x, mPositions[step].y, null);

		canvas.restore();
	}

}
