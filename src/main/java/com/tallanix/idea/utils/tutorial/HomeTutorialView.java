/*
 * Shows a four-step home-screen tutorial, one hint bitmap per tap, over the parent's dimmed
 * background. The four-slot arrays set in the constructor give the parent its step count.
 * updateRects runs on each measure and fills those arrays with scaled bitmaps and their top-left
 * positions.
 */
package com.tallanix.idea.utils.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.tallanix.idea.R;
import com.tallanix.idea.utils.WindowUtils;

public class HomeTutorialView extends TutorialView {

	public HomeTutorialView(Context context, int statusHeight) {
		super(context, statusHeight);
		mPositions = new Point[4];
		mBitmaps = new Bitmap[4];
	}

	@Override
	protected void updateRects() {
		super.updateRects();

		int fingerWidth = WindowUtils.dip2px(getContext(), 140);
		int fingerHeight = WindowUtils.dip2px(getContext(), 133);
		int iconPadding = WindowUtils.dip2px(getContext(), 60);
		// barHeight includes the status bar height passed to the constructor, so the step 2 hint
		// sits below the status bar plus 65dp.
		int barHeight = WindowUtils.dip2px(getContext(), 65) + mStatusHeight;
		int rightPadding = WindowUtils.dip2px(getContext(), 30);

		mBitmaps[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_home_longclick),
				fingerWidth, fingerHeight, true);
		mBitmaps[1] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_home_click),
				fingerWidth, fingerHeight, true);
		mBitmaps[2] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_home_left),
				WindowUtils.dip2px(getContext(), 311), WindowUtils.dip2px(getContext(), 40), true);
		mBitmaps[3] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_home_tidyup),
				fingerWidth, fingerHeight, true);

		// Steps 0 and 1 share one Point object, so changing one moves the other. Both hints start
		// at the screen's horizontal centre and end rightPadding plus iconPadding above the
		// bottom.
		mPositions[0] = mPositions[1] = new Point(mWidth / 2, mHeight - rightPadding
				- iconPadding - fingerHeight);
		mPositions[2] = new Point((mWidth - WindowUtils.dip2px(getContext(), 311)) / 2,
				barHeight + WindowUtils.dip2px(getContext(), 50));
		// Step 3 is right-aligned, leaving rightPadding between its right edge and the screen
		// edge.
		mPositions[3] = new Point(mWidth - fingerWidth - rightPadding, mHeight - iconPadding
				- fingerHeight);
	}

	@Override
	protected void doDraw(Canvas canvas, int step) {
		super.doDraw(canvas, step);

		canvas.save();

		canvas.drawBitmap(mBitmaps[step], mPositions[step].x, mPositions[step].y, null);

		canvas.restore();
	}

}
