/*
 * Writes a recording's JSON file piece by piece through DatabaseFiletoJsonUtil and then parses the
 * result. Each piece is queued on the util's private mExecutor, so tests read the file only after
 * drain. drain waits for an empty task submitted behind the pieces, which relies on the executor
 * running tasks in submission order. setUp clears the GreenDaoUtil singleton and the static
 * writeJsonRunning flag that earlier tests may leave set. It also grants storage permission and
 * reports mounted external storage in Robolectric, so writes to external storage are allowed.
 */
package com.example.a7invensun.aseeglasses.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.example.a7invensun.aseeglasses.RecordActivity;
import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.bean.EyeToJson;
import com.google.gson.JsonArray;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The JSON file a recording writes in pieces, in its remote form (head with a first sample). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseFiletoJsonUtilTest {

    private DatabaseFiletoJsonUtil util;

    @Before
    public void setUp() throws Exception {
        Field instance = GreenDaoUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the singleton so this test does not reuse one made for an earlier test.
        instance.set(null, null);
        RecordActivity.writeJsonRunning = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        util = new DatabaseFiletoJsonUtil(RuntimeEnvironment.getApplication());
    }

    /** Parses a file as strict JSON that must end after its one array. */
    public static JsonArray readJsonArray(File file) throws Exception {
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // getAsJsonArray throws if the top value is not an array. peek then fails the test on
            // any text after it, such as a second end written by a duplicated call.
            JsonArray array = TypeAdapters.JSON_ELEMENT.read(reader).getAsJsonArray();
            assertEquals(JsonToken.END_DOCUMENT, reader.peek());
            return array;
        }
    }

    private ExecutorService executor() throws Exception {
        Field executor = DatabaseFiletoJsonUtil.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        return (ExecutorService) executor.get(util);
    }

    /** Waits until the pieces queued so far are written. */
    private void drain() throws Exception {
        // get throws a TimeoutException after 10 s, so a stuck executor fails the test instead of
        // hanging it.
        executor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static EyeToJson sample(long timestamp) {
        EyeToJson eye = new EyeToJson();
        eye.setTimestmp(timestamp);
        return eye;
    }

    @Test
    public void remoteFormWritesOneArrayWithCommasBetweenSamplesAndOneEnd() throws Exception {
        util.setEnvironment(true);
        util.setRemoteInfo("proj", "rec1");
        // Sample 1 goes with the head, so the EyeData array below expects timestamps 1, 2 and 3 in
        // that order.
        util.writeJsonHeadNoA("bob", sample(1));
        util.writeJsonBody(sample(2));
        util.writeJsonBody(sample(3));
        Data data = new Data();
        data.setHint("00:00:09");
        util.writeCustomJsonEnd(data);
        // Ends after the first add no text, whether queued before it is written or after.
        util.writeCustomJsonEnd(data);
        drain();
        util.writeCustomJsonEnd(data);
        drain();

        // The path is built from the setRemoteInfo project and record names under the external
        // storage root.
        JsonArray json = readJsonArray(new File(Environment.getExternalStorageDirectory(), "SiB_project/proj/rec1/rec1.json"));
        // Four elements: index 1 holds User, index 2 EyeData and index 3 Data. Index 0 is not
        // checked here.
        assertEquals(4, json.size());
        assertEquals("bob", json.get(1).getAsJsonObject().getAsJsonArray("User").get(0).getAsJsonObject()
                .get("参试者").getAsString());
        JsonArray samples = json.get(2).getAsJsonObject().getAsJsonArray("EyeData");
        assertEquals(3, samples.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, samples.get(i).getAsJsonObject().get("timestmp").getAsLong());
        }
        assertEquals("00:00:09", json.get(3).getAsJsonObject().getAsJsonObject("Data").get("hint").getAsString());
        // After the end, the util holds no open file.
        assertNull(util.getJsonFile());
    }

    @Test
    public void aHeadOpenedWhileTheLastEndIsQueuedKeepsBothFilesWhole() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // This task occupies the executor until the latch opens, or until 10 s pass. Both
        // recordings' heads and ends therefore queue up before any of them is written.
        executor().execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        util.setEnvironment(true);
        // Each file must still end whole with its own first sample. The second head, queued before
        // the first end is written, must therefore not change where that end goes.
        for (int rec = 1; rec <= 2; rec++) {
            util.setRemoteInfo("proj", "next" + rec);
            util.writeJsonHeadNoA("bob", sample(rec));
            util.writeCustomJsonEnd(new Data());
        }
        hold.countDown();
        drain();
        for (int rec = 1; rec <= 2; rec++) {
            JsonArray json = readJsonArray(new File(Environment.getExternalStorageDirectory(),
                    "SiB_project/proj/next" + rec + "/next" + rec + ".json"));
            assertEquals(4, json.size());
            assertEquals(rec, json.get(2).getAsJsonObject().getAsJsonArray("EyeData").get(0).getAsJsonObject()
                    .get("timestmp").getAsLong());
        }
        assertNull(util.getJsonFile());
    }

    @Test
    public void eyeImageNamesUseTheTwentyFourHourClock() {
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.DECEMBER, 16, 23, 55, 1);
        // 23:55 must appear as 2355 in the name, where a 12-hour clock would give 1155.
        assertTrue(util.getTimeSSFormatAndSave(evening.getTimeInMillis()).startsWith("202612162355"));
    }
}
