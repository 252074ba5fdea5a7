/*
 * Gates touch delivery with one flag read in dispatchTouchEvent, so while it is false the whole
 * subtree sees no touches, yet the event still counts as handled.
 */
package com.example.a7invensun.aseeglasses.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children can be kept from receiving touches, while the PC has control.
 */
public class EnableLinearLayout extends LinearLayout {

    /**
     * True by default, so touches pass until setClick(false).
     */
    private boolean click = true;

    public EnableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False swallows every touch on the layout and its children.
     */
    public void setClick(boolean click) {
        this.click = click;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return !click || super.dispatchTouchEvent(ev);
    }
}
