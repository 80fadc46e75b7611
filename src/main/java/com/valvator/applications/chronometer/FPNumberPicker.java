/*
 * A NumberPicker that, when built, searches its children depth first for the first EditText and
 * strips that field's input filters. It then blocks focus for all descendants, so the inner field
 * cannot take focus.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class FPNumberPicker extends NumberPicker {

    EditText et;

    /**
     * Pre-order, depth-first search that stops at the first match and stores it in et; with no
     * match et stays null and false is returned.
     */
    private boolean findET(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof EditText) {
                et = (EditText) v;
                return true;
            } else {
                if (v instanceof ViewGroup) {
                    if (findET((ViewGroup) v)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void init() {
        if (findET(this)) {
            // An empty array removes every filter the field had, including ones set by
            // NumberPicker.
            et.setFilters(new InputFilter[0]);
        }
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public FPNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FPNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FPNumberPicker(Context context) {
        super(context);
        init();
    }
}
