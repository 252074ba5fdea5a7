/*
 * A drop-down list of participant names for one project. Its adapter starts empty, and every
 * showAsDropDown refills it from the user table for the projectname parameter. A tap on a row
 * posts that row's name on the default EventBus as a SwitchUserEntity and then dismisses the
 * popup. The builder's layout must contain a ListView with id lv_participants.
 */
package com.example.a7invensun.aseeglasses.view.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.a7invensun.aseeglasses.R;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;
import com.example.a7invensun.aseeglasses.bean.eventbusbean.SwitchUserEntity;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the participants of the project given as "projectname". Choosing one posts a
 * SwitchUserEntity and closes the list.
 */
public class ListItemStylePop extends CustomPopWindow {

    private final ArrayAdapter<String> adapter;

    public ListItemStylePop(Builder<?> builder) {
        super(builder);
        // simple_list_item_1 shows each String in one TextView, so list positions match adapter
        // positions, which the click handler relies on.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = getContentView().findViewById(R.id.lv_participants);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter at click time, so the name comes from the most recent
                // refill.
                EventBus.getDefault().post(new SwitchUserEntity(adapter.getItem(position)));
                dismiss();
            }
        });
    }

    /**
     * Reloads the participants, since they may have changed since the last time, and shows the
     * list below the anchor.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Clearing first stops names from an earlier showing from being listed twice.
        adapter.clear();
        // The projectname parameter must have been put as a String, or the cast fails. A project
        // with no users shows an empty list.
        for (UserEntity user : GreenDaoUtil.getInstance().queryFromUserTable((String) params.get("projectname"))) {
            adapter.add(user.getName());
        }
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
