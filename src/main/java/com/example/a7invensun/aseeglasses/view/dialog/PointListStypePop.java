/*
 * A popup with two radio buttons, one point and three points. Showing it with a count checks the
 * matching button. A click on either button calls the matching method of the registered
 * OnUpdateCalibPoint and then dismisses the popup. The layout must contain rb_one_point and
 * rb_three_points.
 */
package com.example.a7invensun.aseeglasses.view.dialog;

import android.view.View;
import android.widget.RadioButton;

import com.example.a7invensun.aseeglasses.R;

/**
 * Chooses 1 or 3 calibration points. The choice goes to the listener and closes the popup.
 */
public class PointListStypePop extends CustomPopWindow {

    private final RadioButton onePoint;
    private final RadioButton threePoints;
    private OnUpdateCalibPoint listener;

    public PointListStypePop(Builder<?> builder) {
        super(builder);
        onePoint = getContentView().findViewById(R.id.rb_one_point);
        threePoints = getContentView().findViewById(R.id.rb_three_points);
        onePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnUpdateListener must have been called before either button can be clicked,
                // because both handlers call listener directly.
                listener.updateOneCalib();
                dismiss();
            }
        });
        threePoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.updateThreeCalib();
                dismiss();
            }
        });
    }

    public void setOnUpdateListener(OnUpdateCalibPoint listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup below the anchor with the current count (1 or 3) checked.
     */
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity, int points) {
        onePoint.setChecked(points == 1);
        // Every count other than 1 checks three points; for example, 0 or 2 also show three points
        // checked.
        threePoints.setChecked(points != 1);
        // The check state is set first, so the popup opens already showing it. The call goes to
        // the inherited four-argument showAsDropDown.
        showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public interface OnUpdateCalibPoint {
        void updateThreeCalib();

        void updateOneCalib();
    }
}
