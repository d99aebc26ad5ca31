/*
 * Hosts a tutorial view in a full-screen popup window and advances it on each touch. Callers get
 * the shared instance for their context, hand it a TutorialView, then show the popup over an
 * anchor view. The instance registers itself as the view's finish listener. When the last step
 * passes, it dismisses the popup and drops the shared instance.
 */
package com.tallanix.idea.utils.tutorial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.tallanix.idea.R;

public class TutorialPopupWindowManager implements TutorialView.OnTutorialFinishListener {

	private static TutorialPopupWindowManager sInstance;

	private FrameLayout mParentView;

	private PopupWindow mPopupWindow;

	private TutorialView mTutorialView;

	private TutorialPopupWindowManager(Context context) {
		mParentView = (FrameLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_tutorial, null);
		mPopupWindow = new PopupWindow(mParentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// With clipping disabled, the popup may extend past the screen bounds.
		mPopupWindow.setClippingEnabled(false);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable());
		// The interceptor calls mTutorialView, so setTutorialView must run before the popup is
		// shown.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each tap advances the tutorial; all touches are consumed
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTutorialView.updateTutorialStep();
				}
				return true;
			}
		});
	}

	/**
	 * The layout is inflated for the caller's context; a caller with another context, such as a
	 * new screen or one recreated, gets a new popup of its own.
	 */
	public static TutorialPopupWindowManager getInstance(Context context) {
		if (sInstance == null || sInstance.mParentView.getContext() != context) {
			sInstance = new TutorialPopupWindowManager(context);
		}
		return sInstance;
	}

	protected static TutorialPopupWindowManager getInstance() {
		return sInstance;
	}

	public void setTutorialView(TutorialView tutorialView) {
		mTutorialView = tutorialView;
		mTutorialView.setTutorialListener(this);
		// Any previous tutorial view is removed, so only one sits in the parent frame.
		mParentView.removeAllViews();
		mParentView.addView(mTutorialView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void showPopupWindow(View view) {
		// The popup is non-focusable but touchable: the interceptor still receives taps while the
		// window beneath keeps focus.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setTouchable(true);
		mPopupWindow.showAtLocation(view, Gravity.FILL, 0, 0);
	}

	public void hidePopupWindow() {
		mPopupWindow.setTouchable(false);
		mPopupWindow.dismiss();
	}

	@Override
	public void onTutorialFinished() {
		hidePopupWindow();
		// Lets the finished tutorial's screen go.
		sInstance = null;
	}

}
