/*
 * Draws a circular progress ring on top of a thin full-circle track, and reports finger drags
 * around the ring as a fraction from 0 to 1. Progress is measured clockwise from twelve o'clock.
 * drawPath, the thumb placement and onTouchEvent all use that convention and the same radius
 * calculation, so a change to one must be matched in the others. Widths, colours, progress and the
 * thumb come from XML attributes through initFromAttrs. setProgress clamps the value and schedules
 * a redraw, while touch input only calls the listener and never changes progress itself.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

public class Dial extends AbstractRing {
	private static final String kMe = "Dial";

	/**
	 * Receives a drag position as a fraction of a full clockwise turn from the top, between 0 and
	 * 1; it is called only for ACTION_MOVE events near the ring.
	 */
	public interface OnDialDragListener { public void onDialDrag(Dial dial, float value); }
	
	/**
	 * Stroke widths in pixels when they come through getDimension; the thicker of the two sets how
	 * far the ring is inset from the edges.
	 */
	private float backWidth = 8;
	private float foreWidth = 32;
	private int startColor = 0xff777777;
	private int endColor = 0xffff0000;
	
	/**
	 * Fraction of a full clockwise turn from twelve o'clock, kept within 0..1 by clampProgress;
	 * 0.625 puts the arc end at 225 degrees, lower left.
	 */
	private float progress = 0.625f;
	/**
	 * When true, the colour blend reaches endColor exactly at the progress end; when false, the
	 * blend points are fixed fractions of the whole circle.
	 */
	private boolean endColorAtProgressEnd = true;
	
	private OnDialDragListener listener;
	
	private Drawable thumb;
	/**
	 * Zero means the thumb drawable's intrinsic size is used; the same value is also the touch
	 * tolerance in onTouchEvent.
	 */
	private int thumbSize;
	
	public Dial(Context context) {
		super(context);
	}

	public Dial(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttrs(context, attrs);
	}

	public Dial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttrs(context, attrs);
	}

	@Override
	protected void drawPath(Canvas canvas) {
		float w = getUsableWidth();
		float h = getUsableHeight();
		Paint paintBack = new Paint(); // todo cache these?
		Paint paintFront = new Paint();
		
		paintBack.setColor(startColor);
		paintBack.setStyle(Paint.Style.STROKE);
		paintFront.setStyle(Paint.Style.STROKE);
		paintFront.setStrokeCap(Paint.Cap.ROUND);
		paintBack.setStrokeWidth(backWidth);
		paintFront.setStrokeWidth(foreWidth);
		paintBack.setAntiAlias(true);
		paintFront.setAntiAlias(true);
		
		float cx = w / 2;
		float cy = h / 2;
		float radius;
		// Example: a usable area of 200 x 300 with widths 8 and 32 gives radius 100 - 16 = 84, so
		// the outer edge of the thick stroke touches the shorter side.
		if (w < h) {
			radius = w / 2;
		} else {
			radius = h / 2;
		}
		// adjust so that we don't exceed the bounds with the thicker of the two
		radius -= backWidth < foreWidth ? foreWidth / 2 : backWidth / 2;
		
		RectF box = new RectF();
		box.left = cx - radius;
		box.right = cx + radius;
		box.top = cy - radius;
		box.bottom = cy + radius;
		
		float where = progress;
		
		int[] grad1colors = null;
		float[] grad1fractions = null;
		int[] grad2colors = null;
		float[] grad2fractions = null;
		
		if (thumb != null) {
			int thumbHeight = thumbSize > 0 ? thumbSize : thumb.getIntrinsicHeight();
			int thumbWidth = thumbSize > 0 ? thumbSize : thumb.getIntrinsicWidth();
			// Falls back to 10 px when neither thumbSize nor the drawable's intrinsic size is
			// positive.
			if (thumbHeight <= 0) thumbHeight = 10;
			if (thumbWidth <= 0) thumbWidth = 10;
			
			// Converts the clockwise-from-top fraction to a counter-clockwise angle from the +x
			// axis: progress 0 gives PI/2 (the top) and 0.25 gives 0 (the right side); the sine is
			// subtracted because screen y grows downward.
			double progressAsTrigAngle = Math.PI/2 - (progress * 2 * Math.PI);
			int thumbX = (int)(cx + Math.cos(progressAsTrigAngle) * radius);
			int thumbY = (int)(cy - Math.sin(progressAsTrigAngle) * radius);
			
			int xleft = thumbX - thumbWidth / 2;
			int xright = thumbX + thumbWidth / 2;
			int ytop = thumbY - thumbHeight / 2;
			int ybottom = thumbY + thumbHeight / 2;
			
			thumb.setBounds(xleft, ytop, xright, ybottom);
		}
		
		// SweepGradient fraction 0 lies at three o'clock and runs clockwise, so twelve o'clock is
		// fraction 3/4; progress 0.2 puts startColor at 0.75 and endColor at 0.95, matching the
		// arc.
		if (where <= 1.0/4) {
			grad1colors = new int[] { endColor, endColor, startColor, startColor, 
					endColor, endColor };
			grad1fractions = new float[] { 0, 1.0f/4, 2.0f/4, 3.0f/4, (3.0f/4+where), 1 };
		} else {
			// colours a quarter and half of the way round the dial
			int color2f8 = interpolateColor(startColor, endColor, endColorAtProgressEnd ? (2.0/8) / where : 2.0/8);
			int color4f8 = interpolateColor(startColor, endColor, endColorAtProgressEnd ? (4.0/8) / where : 4.0/8);
			
			// Only fractions 3/4 to 1 are drawn with this gradient: startColor at the top, fading
			// to color2f8 at three o'clock.
			grad1colors = new int[] { color2f8, color4f8, startColor, startColor, color2f8 };
			grad1fractions = new float[] { 0, 1.0f/4, 2.0f/4, 3.0f/4, 1 };
			
			// colour an eighth of the way round the dial
			int color1f8 = interpolateColor(startColor, endColor, endColorAtProgressEnd ? (1.0/8) / where : 1.0/8);
			
			grad2colors = new int[] { color2f8, endColor, endColor, color1f8, color2f8 };
			// The progress end measured from three o'clock: progress 0.625 gives 0.375, or 135
			// degrees, exactly where the second arc stops, so endColor lands on its tip.
			float f5f8 = where - 2f/8;
			grad2fractions = new float[] { 0, f5f8, 7.0f/8, 7.0f/8, 1 };
		}
		
		// draw background segments
		Path bgpath = new Path();
		// The full track is drawn first so the progress arcs sit on top of it.
		bgpath.addOval(box, Path.Direction.CW);
		canvas.drawPath(bgpath, paintBack);
		
		if (where <= 1.0/4) { // progress stays within the first quarter
			Path segment = new Path();
			segment.addArc(box, -90, progress * 360);
			paintFront.setShader(new SweepGradient(w / 2, h / 2, grad1colors, grad1fractions));
			canvas.drawPath(segment, paintFront);
		} else {
			// fill in the first segment
			Path segment = new Path();
			// The arc is split at three o'clock because the sweep gradient wraps from fraction 1
			// back to 0 there, and a single gradient would jump in colour at that seam.
			segment.addArc(box, -90, 90);
			paintFront.setShader(new SweepGradient(w / 2, h / 2, grad1colors, grad1fractions));
			canvas.drawPath(segment, paintFront);

			// fill in the remainder
			segment = new Path();
			// Sweeps progress * 360 - 90 degrees from three o'clock, for example 135 degrees for
			// progress 0.625.
			segment.addArc(box, 0, progress * 360 - 90);
			paintFront.setShader(new SweepGradient(w / 2, h / 2, grad2colors, grad2fractions));
			canvas.drawPath(segment, paintFront);
		}
		
		if (thumb != null) {
			// Drawn last so it sits above the arcs, using the bounds set earlier in this call.
			thumb.draw(canvas);
		}
	}
	
	public float getProgress() {
		return progress;
	}
	
	public void setProgress(float value) {
		progress = value;
		clampProgress();
		// postInvalidate allows a call from off the UI thread; the drag listener is not notified.
		postInvalidate();
	}
	
	public void setOnDialDragListener(OnDialDragListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// Without a listener, no event of the gesture is consumed.
		if (listener == null) { handled = false; }
		else {
			int action = event.getActionMasked();
			float x = event.getX();
			float y = event.getY();
			handled = true;
			switch (action) {
			// Returning true for ACTION_DOWN is what makes the view receive the MOVE events that
			// follow in the gesture.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE: {
				float w = getUsableWidth();
				float h = getUsableHeight();
				float cx = w / 2;
				float cy = h / 2;
				float radius;
				if (w < h) {
					radius = w / 2;
				} else {
					radius = h / 2;
				}
				// adjust so that we don't exceed the bounds with the thicker of the two
				radius -= backWidth < foreWidth ? foreWidth / 2 : backWidth / 2;
				
				// finds angle
				float width = w / 2;
				float dy = h / 2 - y;
				float dx = x - width;
				// Here dy is positive upward, and atan covers only -PI/2..PI/2, so PI is added
				// left of centre; directly above the centre, dy/dx is +infinity in float
				// arithmetic and theta is PI/2.
				double theta = Math.atan(dy / dx);
				if (x < width) {
					theta += Math.PI;
				}
				// Gives degrees clockwise from the top: right of centre is 90 (0.25); left of
				// centre is 90 - 180 = -90, wrapped to 270 (0.75), which matches drawPath.
				double angle = 90.0 - Math.toDegrees(theta);
				while (angle < 0.0) { angle += 360.0; }
				dx = x - cx;
				dy = y - cy;
				double r = Math.sqrt(dx * dx + dy * dy);
				// Example: radius 84 with thumbSize 20 accepts touches whose distance from the
				// centre is between 64 and 104; with thumbSize 0, no touch is accepted.
				if (Math.abs(radius - r) < thumbSize) { // provide some latitude
					listener.onDialDrag(this, (float)(angle / 360)); // sets 0.0 to 1.0, where 1.0 = 360 deg
				}
				break;
				}
			default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	private void init(Context context) {
	}
	
	private void initFromAttrs(Context context, AttributeSet attrs) {
		init(context);
		
		// Only attributes present in the XML are visited through getIndex, so the field defaults
		// stay in place for the rest.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.progressring);
		int indexCount = typedArray.getIndexCount();
		Log.d(kMe, "indexCount=" + typedArray.getIndexCount());
		Log.d(kMe, "length=" + typedArray.length());
		for (int idx = 0; idx < indexCount; ++idx) {
			int attr = typedArray.getIndex(idx);
			Log.d(kMe, "attr[" + idx + "]=" + attr);
			// The attr values are indices into R.styleable.progressring, compared with its named
			// constants.
			if (attr == R.styleable.progressring_backWidth) { // back arc width
				TypedValue value = typedArray.peekValue(attr);
				// Accepts either a plain float, taken as pixels, or a dimension such as dp, which
				// getDimension converts to pixels.
				if (value.type == TypedValue.TYPE_FLOAT) {
					backWidth = typedArray.getFloat(attr, backWidth);
				} else {
					backWidth = typedArray.getDimension(attr, backWidth);
				}
			} else if (attr == R.styleable.progressring_foreWidth) { // fore arc width
				TypedValue value = typedArray.peekValue(attr);
				if (value.type == TypedValue.TYPE_FLOAT) {
					foreWidth = typedArray.getFloat(attr, foreWidth);
				} else {
					foreWidth = typedArray.getDimension(attr, foreWidth);
				}
			} else if (attr == R.styleable.progressring_startColor) { // start colour
				startColor = typedArray.getColor(attr, startColor);
			} else if (attr == R.styleable.progressring_endColor) { // end colour
				endColor = typedArray.getColor(attr, endColor);
			} else if (attr == R.styleable.progressring_color) { // single colour
				Log.i(kMe, "Note: setting 'color' attribute on Dial sets both start and end colors");
				startColor = typedArray.getColor(attr, startColor);
				endColor = typedArray.getColor(attr, endColor);
			} else if (attr == R.styleable.progressring_progress) { // progress
				progress = typedArray.getFloat(attr, progress);
				clampProgress();
			} else if (attr == R.styleable.progressring_thumb) { // thumb drawable
				thumb = typedArray.getDrawable(attr);
			} else if (attr == R.styleable.progressring_thumbSize) { // thumb size
				// Truncated to whole pixels.
				thumbSize = (int) typedArray.getDimension(attr, thumbSize);
			}
		}
		// The TypedArray must be recycled once reading is done and not used after this.
		typedArray.recycle();
	}

	private void clampProgress() {
		if (progress < 0) { progress = 0; }
		else if (progress > 1) { progress = 1; }
	}
}
