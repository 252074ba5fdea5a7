/*
 * Robolectric tests of ProjectActivity. Each test fills the project and participant fields and the
 * spinners, then clicks new test or quick start. It then checks the Intent started for
 * RecordActivity, the info.json written under external storage, the values SetUtil keeps and the
 * participants GreenDaoUtil lists. setUp builds a fresh activity on mounted storage for every
 * test, and the first test rebuilds it once more to see the choices it saved.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The project screen: a new test with its info.json, quick start, and empty names refused. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    private ProjectActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        // The write permission is granted only after setup, so it applies to the clicks the tests
        // make.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void fill(String project, String participant) {
        ((EditText) activity.findViewById(R.id.et_project_name)).setText(project);
        ((EditText) activity.findViewById(R.id.et_participant)).setText(participant);
    }

    /**
     * Takes the next started Intent and fails unless it targets RecordActivity; a null Intent here
     * ends in a NullPointerException rather than an assertion message.
     */
    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newTestWritesTheProjectInfoSavesTheSettingsAndOpensTheRecordScreen() throws Exception {
        // The padded " demo " must come out as the folder and fileName "demo", so the project name
        // is trimmed before use.
        fill(" demo ", "alice");
        ((Spinner) activity.findViewById(R.id.sp_resolution)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.sp_hz)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.sp_environment)).setSelection(2);
        activity.findViewById(R.id.btn_new_test).performClick();

        // A new-test click passes "newTest" in the "data" extra.
        assertEquals("newTest", started().getStringExtra("data"));
        File info = new File(Environment.getExternalStorageDirectory(), "SiB_project/demo/info.json");
        JsonObject json = JsonParser.parseString(
                new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // tsInit is the creation time, so it is removed and only checked to lie within 60 s of
        // now; the rest must then match exactly, field order included.
        assertTrue(Math.abs(System.currentTimeMillis() - json.remove("tsInit").getAsLong()) < 60_000);
        assertEquals("{\"fileName\":\"demo\",\"width\":800,\"height\":600,\"fps\":30,\"fpsIndex\":120}",
                json.toString());

        // Position 2 of the resolution and rate spinners is saved as 800×600 at 30 fps, as the
        // first pixel-list entry and video_fps.
        Data pixel = SetUtil.getInstance().getPixel();
        assertEquals(800, pixel.getPixelList().get(0).getWidth());
        assertEquals(600, pixel.getPixelList().get(0).getHeight());
        assertEquals(30, pixel.getVideo_fps());

        // The next project screen offers the saved choices.
        activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.sp_resolution)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.sp_hz)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.sp_environment)).getSelectedItemPosition());

        // A new test with another participant adds her to the project.
        fill("demo", "erin");
        activity.findViewById(R.id.btn_new_test).performClick();
        // The same project name, now without spaces, lists both participants in the order they
        // were added.
        List<UserEntity> users = GreenDaoUtil.getInstance().queryFromUserTable("demo");
        assertEquals(2, users.size());
        assertEquals("alice", users.get(0).getName());
        assertEquals("erin", users.get(1).getName());
    }

    @Test
    public void quickStartOpensTheRecordScreenWithoutANewTest() {
        activity.findViewById(R.id.btn_quick_start).performClick();
        // Quick start sends anything but "newTest"; a missing extra gives null, which also passes.
        assertNotEquals("newTest", started().getStringExtra("data"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        // One case has an empty project name, the other a participant of spaces only, which also
        // counts as empty.
        for (String[] names : new String[][]{{"", "alice"}, {"demo", "  "}}) {
            // Cleared so the toast checked is the one from this click.
            ShadowToast.reset();
            fill(names[0], names[1]);
            activity.findViewById(R.id.btn_new_test).performClick();
            assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
            // A refused click must start no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Neither refusal may create the project folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SiB_project/demo").exists());
    }
}
