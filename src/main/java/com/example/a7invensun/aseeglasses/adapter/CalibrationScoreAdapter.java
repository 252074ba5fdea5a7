/*
 * Shows one icon per calibration point in a RecyclerView, taken from each entry's calibration
 * state. The list is kept by reference, not copied, so updating an entry's state and then
 * notifying the adapter changes that icon.
 */
package com.example.a7invensun.aseeglasses.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.a7invensun.aseeglasses.R;
import com.example.a7invensun.aseeglasses.bean.CalibrationScoreEntity;

import java.util.List;

/**
 * One icon per calibration point: not yet (0), passed (1) or failed (-1).
 */
public class CalibrationScoreAdapter extends RecyclerView.Adapter<CalibrationScoreAdapter.Holder> {

    private final Context context;
    private final List<CalibrationScoreEntity> list;

    public CalibrationScoreAdapter(Context context, List<CalibrationScoreEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_calibration_score, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int state = list.get(position).getCalibrationState();
        // Any state other than 1 or -1 shows the not-yet icon, so a state of 2 looks the same as
        // 0.
        int icon = state == 1 ? R.drawable.score_passed
                : state == -1 ? R.drawable.score_failed : R.drawable.score_not_yet;
        holder.icon.setImageResource(icon);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;

        Holder(View itemView) {
            super(itemView);
            // The cast requires the root of item_calibration_score to be an ImageView; any other
            // root view throws a ClassCastException here.
            icon = (ImageView) itemView;
        }
    }
}
