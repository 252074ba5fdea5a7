/*
 * End-to-end tests of the glasses' PC link inside Robolectric. setUp registers scripted H.264 and
 * AAC encoders and creates a project and participant through ProjectActivity to reach
 * RecordActivity. It then opens four loopback UDP sockets for the PC's command, video, audio and
 * heartbeat ends, and repeats req_query until the command server answers. Tests send JSON commands
 * to UDP port 6000 and read rsp_ answers and notifications on pc. They read framed JSON from TCP
 * port 5020 and call the Tracker's callbacks to make gaze and scene frames flow. tearDown destroys
 * the activity, closes the sockets and waits for the encoder to report release.
 */
package com.example.a7invensun.aseeglasses;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.codec.manager.AvcEncoderManager;
import com.example.a7invensun.aseeglasses.socket.TCPServer;
import com.example.a7invensun.aseeglasses.socket.UDPServer;
import com.example.a7invensun.aseeglasses.utils.DatabaseFiletoJsonUtil;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selreno.sdk.EyeData;
import com.selreno.sdk.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The PC link of a standard test, a PC played on 127.0.0.1 and the glasses by the tracker stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcLinkTest.H264Encoder.class)
public class PcLinkTest {
    /**
     * Every socket binds and sends on loopback, so the PC side and the app run in the same
     * process.
     */
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();
    /**
     * Arguments shared by the start commands. Callers append the quoted ctrl_mode value, so START
     * + "\"402\"" ends with "ctrl_mode":"402"; START alone is not complete JSON.
     */
    private static final String START = "\"resolution\":\"202\",\"environment\":\"301\",\"ctrl_mode\":";
    /**
     * Written as the H.264 encoder's output on the first process call after each configure.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x4d, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80};

    /**
     * The RecordActivity reached in setUp, with its controller, which tearDown uses to destroy it.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    /**
     * Taken from Tracker.lastCreated right after RecordActivity's setup, so it is the tracker that
     * activity created.
     */
    private Tracker tracker;
    /**
     * Ephemeral loopback sockets. pc receives command answers and notifications, video and audio
     * receive RTP, and heart sends beats to port 5001 and receives the echoes.
     */
    private DatagramSocket pc;
    private DatagramSocket video;
    private DatagramSocket audio;
    private DatagramSocket heart;
    /** Commands go without the zero padding. */
    private boolean plain;

    /** The format the H.264 encoder was last configured with. */
    private static volatile MediaFormat videoFormat;

    /** As a real H.264 encoder, the fake one's first output is the codec config. */
    @Implements(MediaCodec.class)
    public static class H264Encoder extends ShadowMediaCodec {
        /**
         * Held per shadow, so only the first AVC buffer this codec dequeues is flagged.
         */
        private boolean configSent;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Uses the normal shadow queue and flags only a non-negative index; negative results
            // pass through unchanged.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            // The mime check keeps the AAC encoder's buffers unflagged.
            if (index >= 0 && !configSent && MediaFormat.MIMETYPE_VIDEO_AVC.equals(getOutputFormat().getString(MediaFormat.KEY_MIME))) {
                configSent = true;
                // Replaces whatever flags the default shadow set, so the first buffer carries only
                // the config flag.
                info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            return index;
        }
    }

    @Before
    public void openStandardTest() throws Exception {
        TestHost.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A codec-list entry for an AVC encoder with a flexible YUV colour format, so a lookup for
        // an AVC encoder finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)).setIsEncoder(true)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // First SPS and PPS, then an IDR slice larger than a packet.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private boolean first;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Reset on every configure, so a reconfigured encoder starts again with
                        // SPS_PPS. The format is kept for the size and frame-rate asserts.
                        first = true;
                        videoFormat = format;
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // 3000 bytes do not fit one video packet, so sending the slice needs
                        // fragments; those are the type 28 packets streamVideo waits for.
                        byte[] idr = new byte[3000];
                        Arrays.fill(idr, 4, idr.length, (byte) 0x65);
                        idr[3] = 1;
                        // Every process call after the first produces the same slice.
                        out.put(first ? SPS_PPS : idr);
                        first = false;
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(new byte[300])));

        // The standard test is created as a user would create it, and the intent ProjectActivity
        // starts is used to build RecordActivity.
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        ((EditText) project.findViewById(R.id.et_project_name)).setText("demo");
        ((EditText) project.findViewById(R.id.et_participant)).setText("alice");
        project.findViewById(R.id.btn_new_test).performClick();
        controller = Robolectric.buildActivity(RecordActivity.class, shadowOf(project).getNextStartedActivity()).setup();
        activity = controller.get();
        tracker = Tracker.lastCreated;

        pc = socket();
        video = socket();
        audio = socket();
        heart = socket();
        // The command server binds on a thread of its own: the PC asks until it answers.
        byte[] answer = null;
        // Up to 50 tries of 100 ms each, about five seconds. The ports sent in req_query tell the
        // app where to send eye images, scene video and audio.
        for (int i = 0; i < 50 && answer == null; i++) {
            send("req_query", "\"pc_ip\":\"127.0.0.1\",\"pc_port_eye_img\":\"" + pc.getLocalPort() + "\",\"pc_port_scene_img\":\""
                    + video.getLocalPort() + "\",\"pc_port_scene_audio\":\"" + audio.getLocalPort() + "\"");
            answer = poll(pc, 100);
        }
        // If every try timed out, answer is still null and json throws, which fails setup.
        JsonObject query = json(answer);
        assertEquals("rsp_query", query.get("msg_id").getAsString());
        assertEquals("401", arg(query, "state"));
        // The phone announces 5020 for eye data, the TCP port connect uses, and 5001 for
        // heartbeats, the port beat sends to.
        assertEquals("5020", arg(query, "mobile_port_eye_data"));
        assertEquals("5001", arg(query, "mobile_port_heartbeat"));
    }

    @After
    public void closeTest() throws Exception {
        controller.pause().stop().destroy();
        pc.close();
        video.close();
        audio.close();
        heart.close();
        // Up to 150 waits of 20 ms, three seconds, for the encoder to release after destroy. The
        // loop ends quietly if release never comes.
        for (int i = 0; i < 150 && !AvcEncoderManager.getInstance().isRelease(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aControllingPcCalibratesTheWearerAndIsNotified() throws Exception {
        // A start with ctrl_mode 401 leads to LockScreenActivity, as asserted next.
        assertEquals("0", ask("req_start", START + "\"401\""));
        ShadowLooper.idleMainLooper();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        calibrateOnePoint();
        // Calibration sends two notifications on pc, asyn_single_point and then
        // asyn_calib_completed. They come after the two rsp_ answers that calibrateOnePoint
        // already read.
        JsonObject point = receive();
        assertEquals("notify", point.get("msg_type").getAsString());
        assertEquals("asyn_single_point", point.get("msg_id").getAsString());
        assertEquals("0", arg(point, "state"));
        JsonObject done = receive();
        assertEquals("asyn_calib_completed", done.get("msg_id").getAsString());
        assertEquals("0", arg(done, "state"));
        assertEquals("10", arg(done, "left_score"));
        assertEquals("0", ask("req_set_user_info", ""));
        // environment 303 reaches the tracker as mode 3.
        assertEquals("0", ask("req_set_parameter", "\"environment\":\"303\""));
        assertEquals(3, tracker.environmentMode);
        assertEquals("0", ask("req_cancel_calib", ""));
        assertEquals("0", ask("req_stop", ""));
    }

    @Test
    public void recordCommandsFollowTheRecordingState() throws Exception {
        // Exact-length datagrams must be accepted as well as padded ones.
        plain = true;
        // A stop with no recording answers 4003, and a second start while recording answers 4002.
        assertEquals("4003", ask("req_stop_record", ""));
        assertEquals("0", ask("req_start_record", ""));
        ShadowLooper.idleMainLooper();
        assertEquals("4002", ask("req_start_record", ""));
        assertEquals("0", ask("req_stop_record", ""));
        ShadowLooper.idleMainLooper();
        // currentRecordStatus is static, so it is read straight from the class.
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        // Calibrating or stopping ends a recording as req_stop_record does.
        for (String id : new String[]{"req_start_calib", "req_stop"}) {
            // Each round waits up to three seconds for the previous encoder to release before
            // recording again.
            for (int i = 0; i < 150 && !AvcEncoderManager.getInstance().isRelease(); i++) {
                Thread.sleep(20);
            }
            assertEquals("0", ask("req_start_record", ""));
            ShadowLooper.idleMainLooper();
            // req_stop also receives the points argument and still answers 0.
            assertEquals("0", ask(id, "\"points\":\"1\""));
            ShadowLooper.idleMainLooper();
            assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        }
    }

    @Test
    public void answersWithoutAPcNeitherThrowNorKeepSockets() {
        // listen is overridden to do nothing, so only send is exercised, with no PC having
        // queried.
        UDPServer server = new UDPServer() {
            @Override
            protected void listen(String jsonStr) {
            }
        };
        // Counts this process's open descriptors through /proc, which needs a Linux host. After
        // 100 sends, fewer than 20 new descriptors may remain open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            server.send("{}");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void unpluggedGlassesRefuseCommandsUntilReqStartOpensTheCameraAtTheAskedSize() throws Exception {
        // Not calibrating: the answer is the tracker's state.
        assertEquals("4", ask("req_set_single_point", "\"x\":\"0.5\",\"y\":\"0.5\""));
        // Detaching the camera through the tracker's callback makes req_start_calib answer 2002
        // until req_start.
        tracker.cameraCallback.onDetached(false);
        assertEquals("2002", ask("req_start_calib", "\"points\":\"1\""));
        // resolution 203 sets up an 800 by 600 camera at 30 fps, and the H.264 encoder is
        // configured to the same size and rate.
        assertEquals("0", ask("req_start", "\"resolution\":\"203\",\"environment\":\"301\",\"ctrl_mode\":\"402\""));
        assertEquals(800, tracker.cameraWidth);
        assertEquals(600, tracker.cameraHeight);
        assertEquals(30, tracker.cameraFps);
        assertEquals(800, videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(600, videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
        ShadowLooper.idleMainLooper();
        // A start with ctrl_mode 402 starts no other activity, unlike 401 in the calibration test.
        assertNull(shadowOf(activity).getNextStartedActivity());
        try (Socket tcp = connect()) {
            // The resolution in the project tree has the form width*height@fps.
            assertEquals("800*600@30fps", JsonParser.parseString(frame(tcp, "PROJECT_INFO")).getAsJsonObject().get("resolution").getAsString());
        }
    }

    @Test
    public void aConnectingPcGetsTheProjectTreeAndUpdatesTheParticipant() throws Exception {
        // The server sends PROJECT_INFO first on each connection, before the PC writes anything.
        try (Socket tcp = connect()) {
            JsonObject tree = JsonParser.parseString(frame(tcp, "PROJECT_INFO")).getAsJsonObject();
            assertEquals("demo", tree.get("project_name").getAsString());
            JsonObject user = tree.getAsJsonArray("users").get(0).getAsJsonObject();
            assertEquals("alice", user.get("username").getAsString());
            // is_current 1 marks the participant the test was created with.
            assertEquals(1, user.get("is_current").getAsInt());
            assertEquals("10", tree.get("score_level").getAsString());
            // Only the width*height@ prefix is compared with the tracker's camera size.
            assertTrue(tree.get("resolution").getAsString().startsWith(tracker.cameraWidth + "*" + tracker.cameraHeight + "@"));
            assertEquals("4", tree.get("remote_state").getAsString());
            assertTrue(TCPServer.getInstance().IsLinked());

            // An attribute message for a name not yet stored adds that participant to project
            // demo, with the attribute's value as its content.
            updateUser(tcp, "bob", "age", "30");
            assertEquals("30", GreenDaoUtil.getInstance().queryFromNameTable("bob", "demo").get(0).getContent());
        }
    }

    @Test
    public void participantsAttributesBecomeTheProjectAttributes() throws Exception {
        try (Socket tcp = connect()) {
            frame(tcp, "PROJECT_INFO");
            // Each message is shorter than the one before, as the server reads them into one buffer.
            updateUser(tcp, "carlos", "hand", "left");
            // The name and value lengths of the three messages are 10, 9 and 7 characters, so each
            // one is shorter than the one before.
            updateUser(tcp, "bert", "hand", "right");
            updateUser(tcp, "ann", "hand", "left");
        }
        // Three participants with left, right and left merge into one key, hand, with two distinct
        // values in the order first seen.
        assertEquals("[{hand=[left, right]}]", new DatabaseFiletoJsonUtil(activity).attributeListToJson().toString());
        activity.findViewById(R.id.create_participants).performClick();
        ShadowLooper.idleMainLooper();
        // The button shows a dialog fragment tagged attributes. Its first row holds the key's
        // label and a spinner with one entry per value.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("attributes")).getDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.ll_attributes)).getChildAt(0);
        assertEquals("hand", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(2, ((Spinner) row.getChildAt(1)).getAdapter().getCount());
    }

    /** The PC gives a participant one attribute; the screen shows the participant once stored. */
    private void updateUser(Socket tcp, String name, String key, String value) throws Exception {
        // Written as raw JSON with no frame header, unlike what the server sends.
        tcp.getOutputStream().write(("{\"username\":\"" + name + "\",\"user_attrs\":[{\"key\":\"" + key + "\",\"value\":\""
                + value + "\"}]}").getBytes(UTF_8));
        TextView participant = activity.findViewById(R.id.tv_show_participants);
        // Up to 100 rounds of 20 ms plus a looper idle, about two seconds, for the participant to
        // be stored and shown on the main thread.
        for (int i = 0; i < 100 && !name.contentEquals(participant.getText()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(name, participant.getText().toString());
    }

    @Test
    public void whileStreamingGazeGoesOverTcpAndVideoAndAudioOverRtp() throws Exception {
        try (Socket tcp = connect()) {
            frame(tcp, "PROJECT_INFO");
            assertEquals("0", ask("req_start", START + "\"402\""));
            calibrateOnePoint();
            EyeData valid = new EyeData();
            valid.timestamp = 42;
            valid.recomGaze.gazePointValid = true;
            // A gaze x at a quarter of the camera width arrives in EYE_INFO as 0.75.
            valid.recomGaze.gazePoint.x = tracker.cameraWidth / 4f;
            // The default EyeData produces no frame: the first EYE_INFO read holds timestamp 42
            // from the valid one.
            tracker.eyeDataCallback.onEyeData(new EyeData());
            tracker.eyeDataCallback.onEyeData(valid);
            JsonObject eye = JsonParser.parseString(frame(tcp, "EYE_INFO")).getAsJsonObject();
            assertEquals(42, eye.get("timestamp").getAsLong());
            assertEquals(0.75, eye.getAsJsonObject("recomGaze").getAsJsonObject("gazePoint").get("x").getAsDouble(), 1e-6);
        }
        // Checked after the TCP socket has closed, while streamVideo keeps sending beats.
        assertTrue(streamVideo().containsAll(Arrays.asList(7, 8, 28)));
        byte[] au = poll(audio, 3000);
        // 97 is the audio payload type in the 12-byte RTP header; the AU header section follows
        // that header.
        assertEquals(97, au[1] & 0x7f);
        // RFC 3640: AU-headers-length 16 bits, then a 13-bit size.
        assertEquals(16, au[13]);
        // For example, 300 is stored as au[14] = 9 and au[15] = 96: 9 << 5 is 288, 96 >> 3 is 12,
        // and together they make 300.
        assertEquals(300, ((au[14] & 0xff) << 5) | ((au[15] & 0xff) >> 3));
        // The 12-byte RTP header and the 4-byte AU header section make the 16 bytes before the 300
        // AAC bytes.
        assertEquals(16 + 300, au.length);
    }

    @Test
    public void heartbeatsAreEchoedAndTheirLossDisconnectsThePc() throws Exception {
        // Not in try-with-resources, because the test waits for the server to close this socket.
        Socket tcp = connect();
        frame(tcp, "PROJECT_INFO");
        assertEquals("0", ask("req_start", START + "\"402\""));
        byte[] echo = null;
        // Up to 30 beats, each followed by a 100 ms wait, until the first echo arrives.
        for (int i = 0; i < 30 && echo == null; i++) {
            beat();
            echo = poll(heart, 100);
        }
        assertArrayEquals(new byte[]{'h', 'b'}, echo);
        assertTrue(streamVideo().contains(28));

        // From here on no beats are sent, and within 8 seconds the server closes the link, seen as
        // read returning -1 at end of stream.
        tcp.setSoTimeout(8000);
        assertEquals(-1, tcp.getInputStream().read());
        tcp.close();
        // Drains packets queued before the disconnect until both sockets stay quiet for 200 ms.
        while (poll(video, 200) != null || poll(audio, 200) != null) {
            // packets sent before the disconnect
        }
        for (int i = 0; i < 5; i++) {
            // Scene frames pushed after the disconnect must produce no video or audio within the
            // waits below.
            tracker.imageCallback.onImage(12, new byte[64], tracker.cameraWidth, tracker.cameraHeight, i);
        }
        assertNull(poll(video, 300));
        assertNull(poll(audio, 10));
        // A new connection is still accepted and receives PROJECT_INFO again.
        try (Socket again = connect()) {
            frame(again, "PROJECT_INFO");
        }
    }

    private void calibrateOnePoint() throws IOException {
        // Reads only the two rsp_ answers; any notifications calibration causes stay queued on pc
        // for the caller.
        assertEquals("0", ask("req_start_calib", "\"points\":\"1\""));
        ShadowLooper.idleMainLooper();
        assertEquals("0", ask("req_set_single_point", "\"x\":\"0.5\",\"y\":\"0.5\""));
        ShadowLooper.idleMainLooper();
    }

    private void beat() throws IOException {
        // Sent from heart, so echoes come back to that socket.
        heart.send(new DatagramPacket(new byte[]{'h', 'b'}, 2, HOST, 5001));
    }

    /** The PC beats, the glasses push scene frames until SPS, PPS and FU-A came; the NAL types seen. */
    private Set<Integer> streamVideo() throws IOException {
        Set<Integer> types = new HashSet<>();
        // Up to 100 rounds. Each round beats, pushes one scene frame and reads packets until a 30
        // ms wait comes back empty.
        for (int i = 0; i < 100 && !types.containsAll(Arrays.asList(7, 8, 28)); i++) {
            beat();
            tracker.imageCallback.onImage(12, new byte[64], tracker.cameraWidth, tracker.cameraHeight, i);
            for (byte[] packet; (packet = poll(video, 30)) != null; ) {
                // 96 is the video payload type. Byte 12 is the first byte after the RTP header,
                // and its low five bits are the NAL unit type.
                assertEquals(96, packet[1] & 0x7f);
                types.add(packet[12] & 0x1f);
            }
        }
        return types;
    }

    /** As the phone's answers, a command goes zero-padded to 1024 bytes, unless plain. */
    private void send(String id, String arguments) throws IOException {
        byte[] cmd = ("{\"msg_type\":\"cmd\",\"msg_id\":\"" + id + "\",\"arguments\":{" + arguments + "}}").getBytes(UTF_8);
        // copyOf pads with zeros up to 1024 bytes; a command longer than that would be cut short.
        byte[] packet = plain ? cmd : Arrays.copyOf(cmd, 1024);
        pc.send(new DatagramPacket(packet, packet.length, HOST, 6000));
    }

    /** Sends a command and returns the state of its rsp_ answer. */
    private String ask(String id, String arguments) throws IOException {
        send(id, arguments);
        JsonObject answer = receive();
        // An answer's msg_id is the request's id with req_ replaced by rsp_, for example req_start
        // becomes rsp_start. A notification arriving first fails this assert.
        assertEquals(id.replace("req_", "rsp_"), answer.get("msg_id").getAsString());
        return arg(answer, "state");
    }

    private JsonObject receive() throws IOException {
        // Waits up to three seconds. On a timeout poll returns null and json fails.
        return json(poll(pc, 3000));
    }

    private static JsonObject json(byte[] message) {
        String text = new String(message, UTF_8);
        // Answers may be zero-padded like commands, so the text is cut at the first zero byte;
        // {"a":1} followed by zeros parses as {"a":1}.
        return JsonParser.parseString(text.indexOf(0) < 0 ? text : text.substring(0, text.indexOf(0))).getAsJsonObject();
    }

    private static String arg(JsonObject message, String name) {
        return message.getAsJsonObject("arguments").get(name).getAsString();
    }

    /** The next datagram, or null after ms. */
    private static byte[] poll(DatagramSocket socket, int ms) throws IOException {
        // Datagrams longer than 4096 bytes would be truncated by receive.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.setSoTimeout(ms);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Keeps only the received length, because the buffer may be larger.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static DatagramSocket socket() throws IOException {
        // Port 0 takes any free port; setUp reports these ports to the app in req_query.
        return new DatagramSocket(0, HOST);
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket();
        // A 2-second connect timeout and a 3-second read timeout make a missing frame fail instead
        // of hang.
        socket.connect(new InetSocketAddress(HOST, 5020), 2000);
        socket.setSoTimeout(3000);
        return socket;
    }

    /** One frame: the tag zero-padded to 16 bytes, the length in ASCII digits, zeros to byte 32, the body. */
    private static String frame(Socket socket, String tag) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[32];
        in.readFully(head);
        assertArrayEquals(Arrays.copyOf(tag.getBytes(US_ASCII), 16), Arrays.copyOf(head, 16));
        int end = 16;
        // For example, a 250-byte body puts '2', '5', '0' in bytes 16 to 18, so end stops at 19
        // and bytes 19 to 31 must be zero.
        while (end < 32 && head[end] != 0) {
            end++;
        }
        assertArrayEquals(new byte[32 - end], Arrays.copyOfRange(head, end, 32));
        // The digits between byte 16 and end give the body length that readFully then waits for.
        byte[] body = new byte[Integer.parseInt(new String(head, 16, end - 16, US_ASCII))];
        in.readFully(body);
        return new String(body, UTF_8);
    }
}
