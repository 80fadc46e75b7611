// Stand-in for the chart library, which no registry serves: a view, inflated from a layout, that
// the chart draws at a highlighted entry.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // The library also measures and lays out the inflated view here; this stub only inflates
        // it.
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called before each draw with the highlight and its entry, to update the content. */
    public abstract void refreshContent(Highlight highlight, Entry e, int dataSetIndex);

    /** Horizontal shift in pixels from the entry's position to the marker's left edge. */
    public abstract int getXOffset();

    /** Vertical shift in pixels from the entry's position to the marker's top edge. */
    public abstract int getYOffset();

    /**
     * Draws the marker at the entry's position plus the offsets, kept within the canvas
     * vertically: an offset that would put it above the top puts it at the top.
     */
    public void draw(Canvas canvas, float posx, float posy) {
        float x = posx + getXOffset();
        float y = posy + getYOffset();
        // The library just adds the offsets and translates, without clamping.
        if (y + getHeight() > canvas.getHeight()) {
            y = canvas.getHeight() - getHeight();
        }
        if (y < 0) {
            y = 0;
        }
        canvas.translate(x, y);
        draw(canvas);
        canvas.translate(-x, -y);
    }
}
