/*
 * Turns touch input on a view into four directional swipe callbacks. onTouch hands events to a
 * GestureDetector whose inner listener classifies each fling by its dominant axis, distance and
 * speed. It then calls one of the empty hook methods, which subclasses override to react.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{
    final GestureListener gestureListener;
    final GestureDetector gestureDetector;

    public OnSwipeTouchListener(final Context ctx)
    {
    	gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(ctx, gestureListener);
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Minimum travel along the dominant axis, in the events' coordinate units; the velocity
         * limit below is compared against GestureDetector's per-second fling velocity.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
        {
            boolean result = false;
            try
            {
            	final float diffY = e2.getY() - e1.getY();
            	final float diffX = e2.getX() - e1.getX();
            	// The axis with the larger travel decides the swipe direction, so diagonal flings
            	// count only along their dominant axis.
            	if (Math.abs(diffX) > Math.abs(diffY))
            	{
            		// Distance and velocity must both exceed 100: a fling 150 right and 40 down at
            		// 500 horizontal velocity is a left-to-right swipe, while one only 80 right is
            		// ignored.
            		if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
            		{
            			if (diffX > 0)
            			{
            				onSwipeLeftToRight();
            			}
            			else
            			{
            				onSwipeRightToLeft();
            			}
            			// True is returned only for a recognized swipe, marking the fling as
            			// consumed.
            			result = true;
            		}
            	}
            	else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
            	{
            		if (diffY > 0)
            		{
            			onSwipeTopToBottom();
            		} 
            		else
            		{
            			onSwipeBottomToTop();
            		}
            		result = true;
            	}
            }
            catch (Exception exception)
            {
            	// Any failure while reading the events is printed, and the fling is reported as
            	// unhandled.
            	exception.printStackTrace();
            }
            return result;
        }
    }

    public void onSwipeLeftToRight()
    {
    }

    public void onSwipeRightToLeft()
    {
    }

    public void onSwipeBottomToTop()
    {
    }

    public void onSwipeTopToBottom()
    {
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent e)
    {
    	// Disabled views get no gesture processing and leave the event unconsumed by returning
    	// false.
    	return view.isEnabled() ? gestureDetector.onTouchEvent(e) : false;
    }
}
