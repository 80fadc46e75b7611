/*
 * Shows exactly one child of a frame at a time, chosen by index. The index can come from the
 * displayView attribute or setDisplayView. When touchToggle is set, each touch-down moves to the
 * next child, wrapping around, and reports the newly shown child to an optional listener. addView
 * hides new children so the visibility rule also holds for children added after the index is set.
 */
package com.telnonex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvator.applications.chronometer.R;

public class ViewPicker extends FrameLayout {
	
	private int     displayView;
	private boolean touchToggle;
	
	private OnToggleListener listener;
	
	public static interface OnToggleListener
	{
		void onToggle(ViewPicker viewPicker, View displayed, int index);
	}
	
	public ViewPicker(Context context) {
		super(context);
		
		this.displayView = 0;
		this.touchToggle = false;
		this.listener = null;
	}
	
	public ViewPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.displayView = 0;
		this.touchToggle = false;
		this.listener = null;
		
		init(context, attrs);
	}
	
	public ViewPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.displayView = 0;
		this.touchToggle = false;
		this.listener = null;
		
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		// Get our customized attrs
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPicker);
		
		// Get the standard ones (with defaults)
		setDisplayView(a.getInt(R.styleable.ViewPicker_displayView, displayView));
		// The index is applied during construction, before any children exist, so its loop has
		// nothing to change yet; addView keeps later children consistent with it.
		touchToggle = a.getBoolean(R.styleable.ViewPicker_touchToggle, false);
		
	    a.recycle();
	}
	
	// Show only the child at the given index
	public void setDisplayView(int _displayView) {
		this.displayView = _displayView;
		for (int c = 0; c < this.getChildCount(); c++) {
			View v = getChildAt(c);
			
			if (c == this.displayView) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}

		invalidate();
	}
	
	// Assoc w/ setter
	public final int getDisplayView() {
		return displayView;
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) 
	{
		// Before the add, the child count equals the new child's index, so only the child landing
		// at the selected index stays visible.
		if (getChildCount() != displayView) {
			child.setVisibility(View.INVISIBLE);
		}
		super.addView(child, params);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (touchToggle && (event.getAction() == MotionEvent.ACTION_DOWN))
		{
			// Increment the view (with wrap)
			int displayIndex = getDisplayView();
			// With three children and index 2 showing, the next index is (2 + 1) % 3 = 0, so the
			// first child shows again.
			displayIndex = (displayIndex + 1) % getChildCount();
			setDisplayView(displayIndex);
			
			//listener
			if (listener != null)
			{
				// The listener runs after visibility has been updated, so the view it receives is
				// already the visible one.
				listener.onToggle(this, getChildAt(displayIndex), displayIndex);
			}
		}
		
		// The super result is returned whether or not a toggle happened, so toggling does not
		// change whether the event is consumed.
		return super.onTouchEvent(event);
	}
	
	public void setOnToggleListener(OnToggleListener listener)
	{
		this.listener = listener;
	}
}
