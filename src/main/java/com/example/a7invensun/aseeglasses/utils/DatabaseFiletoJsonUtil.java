/*
 * Writes one recording's JSON file in pieces: a header built from the attribute and name tables,
 * eye-data entries, and a closing part that appends a Data object. The write methods build their
 * text with Gson and pass it with a flag to exportDataToJson, which opens a new file on a header
 * and queues every piece on one background thread that writes to the stream captured at call time.
 * Calls must run header, then bodies, then one end; the end closes the streams and clears the file
 * fields. The finished text has the shape
 * [{"Attribute":[...]},{"User":[...]},{"EyeData":[...]},{"Data":{...}}].
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.example.a7invensun.aseeglasses.RecordActivity;
import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.bean.EyeToJson;
import com.example.a7invensun.aseeglasses.bean.daobean.AttributeNameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.ContentEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DatabaseFiletoJsonUtil {

    private static final String TAG = "Asapp_FiletoJsonUtil";
    private Context mContext;

    private Gson gson;
    private List<Data.Pixel> pixelList;
    private Map<String, Data> dataMap;
    /**
     * Single thread that writes pieces in call order; shutdownNow replaces it.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Piece kinds passed to exportDataToJson: a header opens a new file and an end closes it.
     */
    private final int writeHeader = -1;
    private final int writeBody = 0;
    private final int writeEnd = 1;

    private boolean isRemote = false;

    private String projectName;
    private String recordName;

    // json head
    private boolean onlyHashHeader = false;


    /**
     * Stream state of the file opened by the latest header; pieces capture out and fw when they
     * are queued.
     */
    File file = null;
    FileWriter fw = null;
    BufferedWriter out = null;

    String testStartTime;
    String fileName;

    /**
     * Millisecond format used only by getTimeSSFormatAndSave; one instance is shared across calls.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public DatabaseFiletoJsonUtil(Context context) {
        this.mContext = context;
        gson = new Gson();
    }

    //读取数据库的attribute表转成json数据的list,格式需要对应起来
    public List<Map<String, List<String>>> attributeListToJson() {

        List<AttributeNameEntity> attributeNameEntities = GreenDaoUtil.getInstance().queryFromAttrNameTable();

        // The result is a one-element list holding one map from attribute name to its content
        // strings, which Gson writes as [{...}]. A repeated name keeps the contents of its last
        // row, and an empty table gives [{}].
        List<Map<String, List<String>>> attribute = new ArrayList<>();
        Map<String, List<String>> attributeMap = new HashMap<>();

        for (int i = 0; i < attributeNameEntities.size(); i++) {

            List<ContentEntity> contentEntity = attributeNameEntities.get(i).getContentEntity();
            List<String> contentList = new ArrayList<>();

            for (int j = 0; j < contentEntity.size(); j++) {
                contentList.add(contentEntity.get(j).getContent());
            }
            attributeMap.put(attributeNameEntities.get(i).getAttribute_name(), contentList);
        }
        attribute.add(attributeMap);
        return attribute;
    }

    /**
     * Read only by the remote branch of the next header.
     */
    public void setRemoteInfo(String projectName, String recordName) {
        this.projectName = projectName;
        this.recordName = recordName;
    }

    /**
     * The header text ends with frontStr, which opens the EyeData array that body pieces fill.
     */
    String frontStr = ",{\"EyeData\":[";
    String endStr = "]}]";

    /**
     * Root folder for local files; writeJsonHead replaces it, and remote files ignore it.
     */
    private String rootPath = "SiB_project";

    // operFlag: -1 表示头，0 表示 body，1 表示尾
    public synchronized void exportDataToJson(final String json, final int operFlag) {

        if (operFlag == writeHeader) { //写json的头，需要新创建文件
            // A head that fails to open leaves no stream, so its pieces are dropped.
            out = null;
            try {
                testStartTime = GlobalField.localTestStartTs;
                fileName = testStartTime + ".json";
                // Local files go to rootPath/project/user_start/user_start.json, and remote ones
                // to SiB_project/project/record/record.json.
                if (!isRemote) {
                    fileName = GlobalField.userName + "_" + testStartTime + ".json";
                    file = FileUtil.createFile(mContext, false, rootPath+ "/" + SetUtil.getInstance().getOtherMessage("projectName") + "/" + GlobalField.userName + "_" + testStartTime, fileName, 1074000000L);
                } else {
                    fileName = recordName + ".json";
                    file = FileUtil.createFile(mContext, false, "SiB_project/" + projectName + "/" + recordName, fileName, 1074000000L);
                }

                // Registers the file with the media scanner so it appears in the media store.
                MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
                // Append mode: if the file already exists, pieces are added after its content.
                fw = new FileWriter(file, true);
                out = new BufferedWriter(fw);

            } catch (FileUtil.NoExternalStoragePermissionException e) {
                e.printStackTrace();
            } catch (FileUtil.NoExternalStorageMountedException e) {
                e.printStackTrace();
            } catch (FileUtil.DirHasNoFreeSpaceException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Records whether this header opened a stream; a later end piece is queued only while
            // this is true.
            RecordActivity.writeJsonRunning = out != null;
        }

        // With no stream open, as after a failed header or once an earlier end has run for the
        // current file, the end piece is not queued.
        if (operFlag == writeEnd && !RecordActivity.writeJsonRunning) {
            return;
        }

        // All pieces go through one thread, so they reach the file in call order. The stream is
        // taken when the piece is queued, so a piece never reaches a file opened after it.
        final BufferedWriter out = this.out;
        final FileWriter fw = this.fw;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null stream means the header failed, so its pieces are dropped.
                    if (out != null) {

                        // Flushing first pushes the previous piece to the file; this piece stays
                        // buffered until the next piece or the end piece's own flush.
                        out.flush();
                        out.write(json);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // On the end piece the streams are closed, even when the flush fails. Unless a
                    // later head has opened another file, the file fields are cleared and
                    // getJsonFile returns null.
                    if (operFlag == writeEnd) {
                        if (out != null) {
                            try {
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                out.close();
                                fw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            synchronized (DatabaseFiletoJsonUtil.this) {
                                if (out == DatabaseFiletoJsonUtil.this.out) {
                                    RecordActivity.writeJsonRunning = false;

                                    file = null;
                                    fileName = null;
                                    testStartTime = null;
                                }
                            }
                        }
                    }
                }
            }
        });


    }

    public File getJsonFile() {
        // File of the latest header; null before any header and after its end piece has run.
        return file;
    }

    /**
     * Discards pieces still queued and waits for the one being written, which ignores the
     * interrupt. It then starts a fresh executor and writes the closing part, so an open file
     * still ends with the Data object.
     */
    public void shutdownNow() {
        mExecutor.shutdownNow();
        try {
            // Waits at most one second; a timeout is not checked and the method goes on.
            mExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A shut-down executor rejects new tasks, so the end piece needs a new one.
        mExecutor = Executors.newSingleThreadExecutor();
        writeJsonEnd(RecordActivity.data);
    }


    public String getTestStartTime() {
        // Current time to the second as 14 digits, with a new formatter on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    public String getTimeFormatAndSave(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(millis);
        return sdf.format(date);
    }

    public String getTimeSSFormatAndSave(long millis) {
        Date date = new Date(millis);
        // Same as getTimeFormatAndSave but with milliseconds, giving 17 digits.
        return sdf.format(date);
    }

    public void writeJsonHead(String username, String path) {

        // Stored before the header opens its file; only local file paths use it.
        rootPath = path;

        String json;

        //调用数据表将相对应的user信息转成json数据
        Map<String, List<Map<String, List<String>>>> attributeJson = new HashMap<>();
        Map<String, List<Map<String, String>>> userInfo = new HashMap<>();

        //设置属性参数
        List<Map<String, List<String>>> attribute = attributeListToJson();
        Log.e(TAG, "createJson: " + attribute.size());
        attributeJson.put("Attribute", attribute);

        //设置用户信息
        List<NameEntity> nameEntities = GreenDaoUtil.getInstance().queryFromNameTable(username, SetUtil.getInstance().getOtherMessage("projectName"));
        List<Map<String, String>> userInfoList = new ArrayList<>();

        Map<String, String> infoMap = new HashMap<>();
        // With no name rows the 参试者 entry is the given username; otherwise it is the first row's
        // name.
        if (nameEntities.size() == 0) {

            infoMap.put("参试者", username);
        }

        for (int i = 0; i < nameEntities.size(); i++) {
            if (i == 0) {
                infoMap.put("参试者", nameEntities.get(i).getName());
            }
            // Each row adds its attribute name and content; a repeated name keeps the last row's
            // content.
            infoMap.put(nameEntities.get(i).getAttribute_name(), nameEntities.get(i).getContent());

        }
        userInfoList.add(infoMap);
        userInfo.put("User", userInfoList);

        //将设置属性和用户信息编译成json数据
        List<Object> objectList = new ArrayList<>();
        objectList.add(attributeJson);
        objectList.add(userInfo);

        json = gson.toJson(objectList);
        // Example: [{"Attribute":[...]},{"User":[...]}] loses its final ] and gains frontStr,
        // giving [{"Attribute":[...]},{"User":[...]},{"EyeData":[ so the array stays open for body
        // pieces.
        json = json.substring(0, json.length() - 1);
        json += frontStr;
        exportDataToJson(json, writeHeader);

        // Set after the header so the first writeJsonBody omits the leading comma.
        onlyHashHeader = true;

    }

    public void writeJsonHeadNoA(String username, EyeToJson eyeToJson) {

        String json;

        Map<String, List<Map<String, List<String>>>> attributeJson = new HashMap<>();
        Map<String, List<Map<String, String>>> userInfo = new HashMap<>();

        //设置属性参数
        List<Map<String, List<String>>> attribute = attributeListToJson();
        attributeJson.put("Attribute", attribute);

        //设置用户信息
        List<Map<String, String>> userInfoList = new ArrayList<>();

        Map<String, String> infoMap = new HashMap<>();
        // Unlike writeJsonHead there is no name-table lookup: the user map holds just 参试者 with the
        // given username.
        infoMap.put("参试者", username);

        userInfoList.add(infoMap);
        userInfo.put("User", userInfoList);

        //将设置属性和用户信息编译成json数据
        List<Object> objectList = new ArrayList<>();
        objectList.add(attributeJson);
        objectList.add(userInfo);

        json = gson.toJson(objectList);

        //将没有测量数据的json文件写入文件
        json = json.substring(0, json.length() - 1);
        json += frontStr;
        exportDataToJson(json, writeHeader);

        // The given eye data becomes the first EyeData element, with no comma. This method does
        // not set onlyHashHeader, since the array already has an element and later entries need a
        // comma.
        exportDataToJson(gson.toJson(eyeToJson), writeBody);

    }

    public void writeJsonBody(EyeToJson eyeToJson) {
        String json;
        // Only the first entry after writeJsonHead comes without a comma, which keeps the EyeData
        // array valid: {a},{b},{c}.
        if (onlyHashHeader) {
            onlyHashHeader = false;
            json = gson.toJson(eyeToJson);
        } else {
            json = "," + gson.toJson(eyeToJson);
        }
        exportDataToJson(json, writeBody);
    }

    //在测量结束的时候关闭流
    public void writeJsonEnd(Data data) {
        onlyHashHeader = false;
        // The Data object is completed from current settings before writing: the pixel list, the
        // gaze rate from the hzMode setting, and MsgUtil.FRAME as the video rate.
        pixelList = SetUtil.getInstance().getPixel().getPixelList(); // pixel
        data.setPixelList(pixelList);
        data.setGaze_fps(SetUtil.getInstance().getSetType("hzMode"));
        data.setVideo_fps(MsgUtil.FRAME);

        String json;
        dataMap = new HashMap<>();
        dataMap.put("Data", data);

        // The leading ]} closes the EyeData array and its object; the Data object follows, and the
        // final ] closes the outer array.
        json = "]}," + gson.toJson(dataMap) + "]";
        exportDataToJson(json, writeEnd);
    }

    public void writeCustomJsonEnd(Data data) {
        onlyHashHeader = false;
        String json;
        dataMap = new HashMap<>();
        dataMap.put("Data", data);

        // Same closing as writeJsonEnd, but the Data object is written as given, without filling
        // it from settings.
        json = "]}," + gson.toJson(dataMap) + "]";
        exportDataToJson(json, writeEnd);
    }

    public void setEnvironment(boolean isRemote) {
        // Takes effect at the next header, choosing between the local and the remote file path.
        this.isRemote = isRemote;
    }

}
