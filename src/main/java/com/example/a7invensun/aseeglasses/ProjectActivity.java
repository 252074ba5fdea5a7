/*
 * Builds the project screen and turns its input into a recording session. onCreate fills the rate
 * spinner from SetUtil.HZ_VALUES and restores all three spinners from the saved settings. "New
 * test" checks both names, saves every setting, writes the project's info file and a participant
 * row, then opens RecordActivity with "newTest". "Quick start" skips all of that and opens
 * RecordActivity with "quickStart", so it runs on whatever settings were saved last. Both paths
 * clear the shared remote-mode flag first.
 */
package com.example.a7invensun.aseeglasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.example.a7invensun.aseeglasses.utils.file.ProjectInfoUtils;

/**
 * Project screen: names a project and a participant, picks resolution, gaze rate and environment,
 * and opens the record screen ("new test"), or opens it with the saved settings ("quick start").
 */
public class ProjectActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etProjectName;
    private EditText etParticipant;
    private Spinner spResolution;
    private Spinner spHz;
    private Spinner spEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        etProjectName = findViewById(R.id.et_project_name);
        etParticipant = findViewById(R.id.et_participant);
        spResolution = findViewById(R.id.sp_resolution);
        spHz = findViewById(R.id.sp_hz);
        spEnvironment = findViewById(R.id.sp_environment);
        findViewById(R.id.btn_new_test).setOnClickListener(this);
        findViewById(R.id.btn_quick_start).setOnClickListener(this);

        SetUtil setUtil = SetUtil.getInstance();
        String[] hzNames = new String[SetUtil.HZ_VALUES.length];
        int hzSelected = 0;
        // Labels and selection come from one pass over HZ_VALUES, so label i always stands for
        // HZ_VALUES[i]. If the saved hzMode matches no entry, position 0 stays selected.
        for (int i = 0; i < hzNames.length; i++) {
            hzNames[i] = SetUtil.HZ_VALUES[i] + "Hz";
            if (SetUtil.HZ_VALUES[i] == setUtil.getSetType("hzMode")) {
                hzSelected = i;
            }
        }
        ArrayAdapter<String> hzAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hzNames);
        hzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spHz.setAdapter(hzAdapter);
        spHz.setSelection(hzSelected);
        // Resolution and environment are saved as 1-based positions.
        spResolution.setSelection(setUtil.getSetType("resulotion") - 1);
        spEnvironment.setSelection(setUtil.getSetType("darkMode") - 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_new_test:
                newTest();
                break;
            case R.id.btn_quick_start:
                // Quick start skips the name check and saving, so it reuses the last saved
                // project, participant and capture settings.
                startRecord("quickStart");
                break;
            default:
                break;
        }
    }

    /** Saves the settings, writes the project's info.json and starts a standard test. */
    private void newTest() {
        // Both names are trimmed, so a name of only spaces counts as empty and the toast shows. In
        // that case nothing is saved and no screen opens.
        String projectName = etProjectName.getText().toString().trim();
        String participant = etParticipant.getText().toString().trim();
        if (TextUtils.isEmpty(projectName) || TextUtils.isEmpty(participant)) {
            Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // The position is stored 1-based: position 0 is saved as "1", and the next onCreate
        // selects 1 - 1 = 0 again.
        int resolution = spResolution.getSelectedItemPosition() + 1;
        // The rate spinner's position indexes back into the same HZ_VALUES array its labels came
        // from. For example, position 2 saves HZ_VALUES[2] as a number, not its "Hz" label.
        int hz = SetUtil.HZ_VALUES[spHz.getSelectedItemPosition()];
        SetUtil setUtil = SetUtil.getInstance();
        // The settings are saved before the info file and the database row are written and before
        // RecordActivity starts, so everything later in that chain reads the new values.
        setUtil.save("projectName", projectName);
        setUtil.save("username", participant);
        setUtil.save("resulotion", String.valueOf(resolution));
        setUtil.save("hzMode", String.valueOf(hz));
        setUtil.save("darkMode", String.valueOf(spEnvironment.getSelectedItemPosition() + 1));
        ProjectInfoUtils.newProjectFileInfo(this, projectName, resolution, hz);
        UserEntity user = new UserEntity();
        user.setExperiment_name(projectName);
        user.setName(participant);
        GreenDaoUtil.getInstance().insertToUserTable(user);
        startRecord("newTest");
    }

    private void startRecord(String data) {
        // The flag is static and RemoteControlActivity sets it to true. Clearing it here keeps a
        // finished remote session from marking a local test as remote.
        GlobalField.isRemoteMode = false;
        startActivity(new Intent(this, RecordActivity.class).putExtra("data", data));
    }
}
