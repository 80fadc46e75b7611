package com.valvator.applications.chronometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base for ring views: subclasses draw in drawPath with the origin moved to the padded top-left
 * corner.
 */
public abstract class AbstractRing extends View {
  final private static String TAG = "AbstractRing";

  // Constructor for programmatic instantiation
  public AbstractRing(Context context) {
    super(context);
  }

  // Constructor for default instantiation
  public AbstractRing(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Constructor with default style
  public AbstractRing(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
  }

  // Opportunity to create and draw the Paint objects
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Translate by the padding amount to get brush 0,0 to the true top left of
    // the view
    canvas.translate(this.getPaddingLeft(), this.getPaddingTop());

    drawPath(canvas);

    // Return back to original location
    canvas.translate(-this.getPaddingLeft(), -this.getPaddingTop());
  }

  /**
   * Interpolate between colors in 0.0 to 1.0 range returns a blend between left
   * and right weighted by weight
   * 
   * If weight==0 only left returned, if weight==1.0 only right returned
   */
  protected int interpolateColor(int l, int r, double weight) {
    if (weight < 0.0)
      weight = 0.0;
    if (weight > 1.0)
      weight = 1.0;
    // Alpha is always forced to 255, so any transparency in the input colors is dropped.
    return Color.argb(255, (int) ((1 - weight) * Color.red(l) + weight
        * Color.red(r)), (int) ((1 - weight) * Color.green(l) + weight
        * Color.green(r)), (int) ((1 - weight) * Color.blue(l) + weight
        * Color.blue(r)));
  }

  /**
   * Interpolate between colors, but then start more in the middle
   * from left-middle and then middle-right
   *
   * @param weight is from 0 to 1.0 
   */
  protected int interpolateColor3(int l, int m, int r, double weight) {
	  if (weight < 0.0) weight = 0.0;
	  if (weight > 1.0) weight = 1.0;
	  // Maps each half of the range onto a full 0 to 1 blend; e.g. 0.75 becomes 0.5 between m and
	  // r.
	  if (weight < 0.5) {
		  return interpolateColor(l, m, 2.0*weight); 
	  } else {
		  return interpolateColor(m, r, 2.0*weight-1.0); 
	  }
  }
  
  
  abstract protected void drawPath(Canvas canvas);

  /**
   * @return {@code float} usable canvas width after padding
   */
  public float getUsableWidth() {
    return this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
  }

  public float getUsableHeight() {
    return this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
  }

  /**
   * Constrains the value to the specified range between a min and max value
   * inclusively.
   * 
   * <pre>
   * <strong>Example: Constrain a number to between the values 0 and 1000</strong>
   * clamp( 500, 0, 1000) ; // 500
   * clamp( 2000, 0, 1000) ; // 1000
   * </pre>
   * 
   * @param value
   *          the specific value to constrain
   * @param min
   *          the minimum range (inclusive)
   * @param max
   *          the maximum range (inclusive)
   * @return the clamped value
   */
  static final <T extends Number> T clamp(final T value, final T min, final T max) {
	    // Compares by doubleValue, but returns the argument object itself, keeping its original
	    // type.
	    if (value.doubleValue() < min.doubleValue()) {
	      return min;
	    }
	    if (value.doubleValue() > max.doubleValue()) {
	      return max;
	    }
	    return value;
	  }

}
