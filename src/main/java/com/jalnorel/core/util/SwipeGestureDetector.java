/*
 * Turns horizontal flings reported by a GestureDetector into ViewFlipper page changes with sliding
 * animations. A right-to-left fling shows the next view and a left-to-right fling shows the
 * previous one. After the flip, the listener set through setOnViewFlipListener is told which way
 * it went.
 */
package com.jalnorel.core.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {


	/**
	 * Distances are in pixels and velocity in pixels per second, as MotionEvent and onFling report
	 * them.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 150;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Select which edge the animation helpers slide from or to.
	 */
	private static final int LEFT  = 0;
	private static final int RIGHT = 1;

	private ViewFlipper flipper;
	private OnViewFlipListener flipListener;

	public SwipeGestureDetector(Context context, ViewFlipper flipper) {
		
		this.flipper = flipper;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {

		try {

			// Rejects any fling that drifts more than 150 pixels vertically.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// For example, a move from x=400 to x=300 is a distance of 100, over 80; at a velocity
			// of -500, over 200 in magnitude, it shows the next view, which slides in from the
			// right.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				flipper.setInAnimation(animateInFrom(RIGHT));
				flipper.setOutAnimation(animateOutTo(LEFT));
				flipper.showNext();
				
				if (flipListener != null)
					flipListener.onFlipNext();
			}	
			else {
				// Mirror case: a left-to-right fling shows the previous view, which slides in from
				// the left.
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					flipper.setInAnimation(animateInFrom(LEFT));
					flipper.setOutAnimation(animateOutTo(RIGHT));
					flipper.showPrevious();
					
					if (flipListener != null)
				        flipListener.onFlipPrevious();
				}
			}

		} 
		catch (Exception e) { }

		// Returns false even after a flip, so the fling is never reported as consumed.
		return false;
	}


	/**
	 * Starts one parent width off to the given side (-1 for left, +1 for right) and ends in place
	 * over 250 ms.
	 */
	private Animation animateInFrom(int fromSide) {

		Animation a = null;
		
		switch (fromSide) {

		case LEFT:
			a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			break;

		case RIGHT:
			a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			break;
		}

		a.setDuration(250);
		a.setInterpolator(new AccelerateInterpolator());

		return a;
	}


	/**
	 * Moves from in place to one parent width off to the given side, with the same timing as
	 * animateInFrom.
	 */
	private Animation animateOutTo(int toSide) {

		Animation a = null;

		switch (toSide) {

		case LEFT:
			a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			break;

		case RIGHT:
			a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			break;
		}

		a.setDuration(250);
		a.setInterpolator(new AccelerateInterpolator());

		return a;
	}

	public void setOnViewFlipListener(OnViewFlipListener listener) {
		
		flipListener = listener;
	}
}
