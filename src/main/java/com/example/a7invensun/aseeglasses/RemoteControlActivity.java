/*
 * Sets up a PC-driven session from the saved settings, opens the record screen and leaves. Before
 * RecordActivity starts, onCreate copies the saved project name, participant, gaze rate, first
 * camera resolution and video rate into GlobalField and MsgUtil statics, and it turns on remote
 * mode.
 */
package com.example.a7invensun.aseeglasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.MsgUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;

/**
 * Remote mode: the PC drives the glasses. Opens the record screen in standard mode, whose
 * servers take the PC's commands, and finishes.
 */
public class RemoteControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalField.isRemoteMode = true;
        GlobalField.remoteProjectName = SetUtil.getInstance().getOtherMessage("projectName");
        GlobalField.remoteActor = SetUtil.getInstance().getOtherMessage("username");
        // The camera runs with the saved settings until the PC's req_start changes them.
        MsgUtil.REMOTE_GAZE_FRAME = SetUtil.getInstance().getSetType("hzMode");
        GlobalField.remoteHz = MsgUtil.REMOTE_GAZE_FRAME;
        Data pixel = SetUtil.getInstance().getPixel();
        // Only the first entry of the saved pixel list is used, so the list must hold at least one
        // entry. A 1280 by 720 entry gives the text "1280 * 720".
        GlobalField.remoteResolution = pixel.getPixelList().get(0).getWidth() + " * " + pixel.getPixelList().get(0).getHeight();
        GlobalField.remoteFps = pixel.getVideo_fps();
        startActivity(new Intent(this, RecordActivity.class).putExtra("data", "newTest"));
        // Finishing here takes this screen off the back stack, so leaving the record screen does
        // not return to it.
        finish();
    }
}
