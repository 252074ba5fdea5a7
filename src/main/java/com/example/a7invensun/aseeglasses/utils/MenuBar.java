/*
 * Wires two buttons of the hosting activity to the left and right drawers of a DrawerLayoutUtil,
 * each click toggling its drawer without animation.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.example.a7invensun.aseeglasses.R;

/**
 * The two buttons above the record screen's drawers: one opens and closes the left drawer (eye
 * previews), the other the right drawer (controls).
 */
public class MenuBar {

    /**
     * Must be the Activity whose layout holds both buttons, because bind casts it to Activity.
     */
    private final Context context;

    public MenuBar(Context context) {
        this.context = context;
    }

    /**
     * Binds the buttons of the activity's layout to the drawers of the given layout.
     */
    public void initEvent(DrawerLayoutUtil drawerLayout) {
        // Call after the activity's content view is set; otherwise findViewById finds no button
        // and setting the click listener throws.
        bind(drawerLayout, R.id.menu_left_drawer, Gravity.START);
        bind(drawerLayout, R.id.menu_right_drawer, Gravity.END);
    }

    /**
     * START and END follow the layout direction, so in a right-to-left locale the two drawers swap
     * sides.
     */
    private void bind(final DrawerLayoutUtil drawerLayout, int buttonId, final int gravity) {
        ((Activity) context).findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without animation: the drawer listeners hear at once, whether or not frames
                // are drawn.
                if (drawerLayout.isDrawerOpen(gravity)) {
                    drawerLayout.closeDrawer(gravity, false);
                } else {
                    drawerLayout.openDrawer(gravity, false);
                }
            }
        });
    }
}
