/*
 * Adds nothing to RelativeLayout; the two-argument constructor lets layouts inflate it by class
 * name from XML.
 */
package com.example.a7invensun.aseeglasses.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The record screen's root layout.
 */
public class RelativeLayoutFocus extends RelativeLayout {

    public RelativeLayoutFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
