/*
 * Lets a top view be dragged or flung horizontally between x 0 and a slid-out position, then
 * animates it to one end. onInterceptTouchEvent decides when a horizontal drag takes the gesture
 * from the children. onTouchEvent moves the view and snaps it on release, and a GestureDetector
 * turns flings into timed slides. The final side is kept in m_goLeft and reported through
 * IDeaSlideListener once the animation ends. setViews must run before any touch or toggle, since
 * every slide moves m_topView.
 */
package com.tallanix.idea.widgets;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.tallanix.idea.ui.interfaces.IDeaSlideListener;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.utils.WindowUtils;

public class IDeaSlideView extends RelativeLayout implements Animator.AnimatorListener {
	private static final int VELOCITYX_FASTEST = 5000;
	private static final int VELOCITYX_FAST = 3000;
	private static final int VELOCITYX_NORMAL = 1500;
	private static final int DURATION_FASTEST = 150;
	private static final int DURATION_FAST = 250;
	private static final int DURATION_NORMAL = 350;
	private static final int DURATION_DEFAULT = 450;

	private View m_topView;

	private IDeaSlideListener m_slideListener;
	private int m_destPosX = 0;

	private float m_lastX;
	private float m_interceptLastX;
	private float m_interceptLastY;

	private boolean m_isIntercept = false;
	private boolean m_isGiveup = false;
	private boolean m_isAnimation = false;
	private boolean m_goLeft = false;

	public IDeaSlideView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// The slid-out x is the screen width less 65 dp in pixels, which leaves that strip of the
		// top view on screen.
		m_destPosX = WindowUtils.getScreenWidth(getContext()) - WindowUtils.dip2px(getContext(), 65.0f);
		m_gestureDetector = new GestureDetector(context, m_listener);
	}

	public void setViews(View topView, View bottomView) {
		m_topView = topView;
	}

	public void setSlideListener(IDeaSlideListener listener) {
		m_slideListener = listener;
	}

	public void toggleSlide(boolean isOut) {
		startSlide(isOut, DURATION_NORMAL);
	}

	private void startSlide(final boolean goLeft, final long duration) {
		m_goLeft = goLeft;
		m_isAnimation = true;
		// true moves the view to m_destPosX and false moves it back to 0. This view is the
		// animation listener, so onAnimationEnd clears m_isAnimation and reports the side.
		m_topView.animate().x(goLeft ? m_destPosX : 0).setInterpolator(new DecelerateInterpolator()).setDuration(duration).setListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;

		final int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) {
			m_lastX = event.getX();
			IDeaItemUtils.need_intercept = false;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			// While the view is not slid out, a leftward drag or a shared flag from IDeaItemUtils
			// abandons the gesture. m_isGiveup keeps it abandoned until ACTION_UP.
			if ((event.getX() - m_lastX < 0 ||
					m_isGiveup || IDeaItemUtils.need_intercept || IDeaItemUtils.is_recording) && !m_goLeft) {
				m_isGiveup = true;
				return intercept;
			}

			float x_offset = Math.abs(m_interceptLastX - event.getX());
			float y_offset = Math.abs(m_interceptLastY - event.getY());

			// Intercepts when horizontal motion beats 1.2 times the vertical motion, but only from
			// 50 px on. The early return leaves the saved point unchanged, so distance adds up: a
			// 30 px move waits, and a later move reaching 55 px from the saved point takes over.
			if (y_offset * 1.2f < x_offset || m_isIntercept) {
				if (x_offset < 50) {
					return intercept;
				}

				// onSlideStart fires only on the first intercepted move of a gesture.
				if (!m_isIntercept && m_slideListener != null) {
					m_slideListener.onSlideStart();
				}

				m_interceptLastX = event.getX();
				m_interceptLastY = event.getY();
				m_isIntercept = true;
				intercept = true;
				return intercept;
			}
		}

		if (action == MotionEvent.ACTION_UP) {
			m_isIntercept = false;
			m_isGiveup = false;
		}

		m_interceptLastX = event.getX();
		m_interceptLastY = event.getY();
		intercept = super.onInterceptTouchEvent(event);
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first, so a fling started here sets m_isAnimation before
		// the ACTION_UP branch checks it.
		m_gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				float currentX = event.getX();
				float oldX = m_topView.getX();
				float offset = currentX - m_lastX;
				// A move that would push the view past either end is dropped, but m_lastX still
				// advances.
				if (oldX + offset >= 0 && oldX + offset <= m_destPosX) {
					m_topView.setX(oldX + offset);
				}
				m_lastX = currentX;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_isIntercept = false;
				if (!m_isAnimation) {
					// Without a fling animation, the view snaps to the nearer end: with m_destPosX
					// 600, x 350 is past 300, so it slides out.
					boolean isAnimRightSlide = m_topView.getX() - (m_destPosX / 2) > 0;
					startSlide(isAnimRightSlide, DURATION_FAST);
				}
				break;
		}
		return true;
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		m_isAnimation = false;
		if (m_slideListener != null) {
			m_slideListener.onSlideEnd(m_goLeft);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// A cancelled animation clears the flag without calling onSlideEnd.
		m_isAnimation = false;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	private GestureDetector m_gestureDetector;

	GestureDetector.OnGestureListener m_listener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			long duration = DURATION_DEFAULT;
			// Faster flings finish sooner: a velocityX magnitude above 5000 gives 150 ms, above
			// 3000 gives 250, above 1500 gives 350, and anything else 450. The sign picks the
			// side, and a positive velocity slides out.
			if (velocityX > VELOCITYX_FASTEST || velocityX < -VELOCITYX_FASTEST) {
				duration = DURATION_FASTEST;
			} else if (velocityX > VELOCITYX_FAST || velocityX < -VELOCITYX_FAST) {
				duration = DURATION_FAST;
			} else if (velocityX > VELOCITYX_NORMAL || velocityX < -VELOCITYX_NORMAL) {
				duration = DURATION_NORMAL;
			}
			startSlide(velocityX > 0, duration);
			return true;
		}
	};
}
