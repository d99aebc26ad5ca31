/*
 * Shows a one-step tutorial: a single banner bitmap over the dimmed screen drawn by the parent,
 * centred horizontally with its top edge at the screen's vertical midpoint.
 */
package com.tallanix.idea.utils.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.tallanix.idea.R;
import com.tallanix.idea.utils.WindowUtils;

public class DocTutorialView extends TutorialView {

	public DocTutorialView(Context context, int statusHeight) {
		super(context, statusHeight);
		mPositions = new Point[1];
		mBitmaps = new Bitmap[1];
	}

	@Override
	protected void updateRects() {
		super.updateRects();
		mBitmaps[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.mipmap.tutorial_doc),
				WindowUtils.dip2px(getContext(), 300), WindowUtils.dip2px(getContext(), 27), true);
		// x centres the 300dp-wide bitmap; if 300dp converts to 900px on a 1080px-wide screen, x
		// is (1080 - 900) / 2 = 90.
		mPositions[0] = new Point((mWidth - WindowUtils.dip2px(getContext(), 300)) / 2, mHeight / 2);
	}

	@Override
	protected void doDraw(Canvas canvas, int step) {
		super.doDraw(canvas, step);

		canvas.save();

		canvas.drawBitmap(mBitmaps[step], mPositions[step].x, mPositions[step].y, null);

		canvas.restore();
	}

}
