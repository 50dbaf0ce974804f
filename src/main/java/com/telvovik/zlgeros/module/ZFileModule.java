/*
 * Exposes file operations to Weex JavaScript (read, write, delete, existence check, file and
 * directory info, and download) over two base directories: a private one under the app's internal
 * files directory and a public one on external storage. Most JS methods parse their JSON argument
 * into ZFileBean, resolve the name with getFilePath, and check with isWithinBase that the
 * canonical result stays inside the chosen base before touching the disk. Results go back through
 * the JSCallback as the strings "success" or "fail", as file content, or as a map whose "result"
 * key holds "success" or "fail". Downloads go through AxiosManager and return the body as Base64.
 */
package com.telvovik.zlgeros.module;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.eros.framework.BMWXEnvironment;
import com.eros.framework.extend.adapter.DefaultWXHttpAdapter;
import com.eros.framework.http.okhttp.callback.Callback;
import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.AxiosManager;
import com.eros.framework.manager.impl.ParseManager;
import com.eros.framework.model.AxiosResultBean;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.telvovik.zlgeros.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

@WeexModule(name = "zfile", lazyLoad = true)
public class ZFileModule extends WXModule {
    private static final String TAG = "zlgmcu";
    /**
     * Both base paths are computed in static initializers, so BMWXEnvironment.mApplicationContext
     * must already be set when this class is first loaded.
     */
    private static final String BASE_PRIVATE_FILE_PATH = BMWXEnvironment.mApplicationContext.getFilesDir() + "/ZLG/" + AppUtils.getAppName(BMWXEnvironment.mApplicationContext);
    public static final String BASE_FILE_PATH = Environment.getExternalStorageDirectory() + "/ZLG/" + AppUtils.getPackageName(BMWXEnvironment.mApplicationContext);

    /**
     * Joins the name onto the chosen base and inserts "/" only when the name lacks a leading
     * slash: "a/b.txt" and "/a/b.txt" both become base + "/a/b.txt". Segments such as ".." are
     * kept as given, so callers check the result with isWithinBase. A null name throws
     * NullPointerException from startsWith.
     */
    public static final String getFilePath(String fileName, boolean isPrivate) {
        String path;
        if (isPrivate) {
            path = BASE_PRIVATE_FILE_PATH;
        } else {
            path = BASE_FILE_PATH;
        }
        if (fileName.startsWith("/"))
            return path + fileName;
        else
            return path + "/" + fileName;
    }

    /**
     * Passes a null type so that no extension is appended.
     */
    public static String getFilePath(String deviceId, String fileName, boolean isPrivate) {
        return getFilePath(deviceId, fileName, null, isPrivate);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * to the base so that a sibling such as base + "2/f" is not taken as inside base. If either
     * path cannot be resolved, the IOException is treated as outside.
     */
    private static boolean isWithinBase(String path, String base) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(basePath) || target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds base/deviceId/fileName, adding "." + fileType when a type is given: ("dev1", "log",
     * "csv", false) gives BASE_FILE_PATH + "/dev1/log.csv". Unlike the two-argument form, it does
     * not look at a leading slash.
     */
    public static String getFilePath(String deviceId, String fileName, String fileType, boolean isPrivate) {
        String path;
        if (isPrivate) {
            path = BASE_PRIVATE_FILE_PATH;
        } else {
            path = BASE_FILE_PATH;
        }
        if (fileType == null) {
            return path + "/" + deviceId + "/" + fileName;
        } else {
            return path + "/" + deviceId + "/" + fileName + "." + fileType;
        }
    }

    /**
     * 外部存储是否已挂载且可写
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 外部存储是否已挂载且可读
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount also counts here.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * 供js调用读取文件方法
     *
     * @param jsonStr 参数json字符串
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void readFile(String jsonStr, JSCallback callback) {
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        String fileName = zFileBean.getFileName();
        int fileType = zFileBean.getFileType();
        boolean isPrivateFile = zFileBean.isPrivate();
        final String filePath = getFilePath(fileName, isPrivateFile);
        // A path outside the base and a missing file both produce the same "fail" reply.
        if (!isWithinBase(filePath, isPrivateFile ? BASE_PRIVATE_FILE_PATH : BASE_FILE_PATH) || !checkFileExist(filePath)) {
            //告诉js文件不存在
            callback.invoke("fail");
        } else {
            long startOffset = zFileBean.getOffset();
            long length = zFileBean.getLength();
            String originString;
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r")) {
                //长度为0或超出时读取到文件最后
                long readLength = randomAccessFile.length() - startOffset;
                if (length == 0 || length > readLength) {
                    length = readLength;
                }
                // The cast to int caps a single read at the int range.
                byte[] data = new byte[(int)length];
                randomAccessFile.seek(startOffset);
                randomAccessFile.read(data);
                // Type 0 returns Base64 without line breaks. Every other type decodes as UTF-8,
                // and the bean's charset is not consulted when reading.
                switch (fileType) {
                    case 0:
                        originString = Base64.encodeToString(data, Base64.NO_WRAP);
                        break;
                    default:
                        originString = new String(data, "utf-8");
                }
                callback.invoke(originString);
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke("fail");
            }

        }
    }


    /**
     * 供js调用写文件方法
     *
     * @param jsonStr 参数json字符串
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void writeFile(String jsonStr, JSCallback callback) {
        // The order of steps matters: the path is checked against the base first, then the file
        // and its parent directories are created, then the data is encoded, and only then is the
        // stream opened.
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        String fileName = zFileBean.getFileName();
        String charset = zFileBean.getCharset();
        boolean isPrivateFile = zFileBean.isPrivate();
        int fileType = zFileBean.getFileType();
        final String filePath = getFilePath(fileName, isPrivateFile);
        boolean append = zFileBean.isAppend();
        // This check runs before createFileIfNotExist, so no directories or files are created
        // outside the base.
        if (!isWithinBase(filePath, isPrivateFile ? BASE_PRIVATE_FILE_PATH : BASE_FILE_PATH)) {
            callback.invoke("fail");
            return;
        }
        //文件不存在创建文件
        if (!createFileIfNotExist(fileName, isPrivateFile)) {
            callback.invoke("fail");
            return;
        }
        String data = zFileBean.getData();
        try {
            byte[] wbytes;
            switch (fileType) {
                case 0:
                    wbytes = Base64.decode(data, Base64.NO_WRAP);
                    break;
                // When no charset is given, UTF-8 is used. An unknown charset name throws
                // UnsupportedEncodingException, which is caught below as "fail".
                default:
                    if (TextUtils.isEmpty(charset)) {
                        charset = "utf-8";
                    }
                    wbytes = data.getBytes(charset);
            }
            // When append is false the file is truncated to zero length before the data is
            // written, so data that does not decode leaves the file as it was.
            try (FileOutputStream outputStream = new FileOutputStream(filePath, append)) {
                outputStream.write(wbytes);
            }
            callback.invoke("success");
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke("fail");
        }
    }


    /**
     * 删除文件
     *
     * @param jsonStr 参数json字符串
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void deleteFile(String jsonStr, JSCallback callback) {
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        // Only this method checks for a null bean; in that case a toast is shown and the callback
        // is never invoked.
        if (zFileBean == null) {
            Toast.makeText(mWXSDKInstance.getContext(), "参数有误，请检查", Toast.LENGTH_LONG).show();
        } else {
            String fileName = zFileBean.getFileName();
            final String filePath = getFilePath(fileName, zFileBean.isPrivate());
            if (!isWithinBase(filePath, zFileBean.isPrivate() ? BASE_PRIVATE_FILE_PATH : BASE_FILE_PATH)) {
                callback.invoke("fail");
            } else if (!checkFileExist(filePath)) {
                callback.invoke("success");
            } else {
                File file = new File(filePath);
                // delete() returns false when removal fails, for example on a non-empty directory.
                boolean delete = file.delete();
                if (delete) {
                    callback.invoke("success");
                } else {
                    callback.invoke("fail");
                }
            }
        }
    }

    /**
     * 供js调用判断文件是否存在方法
     *
     * @param jsonStr 参数json字符串
     * @return 文件是否存在
     */
    @JSMethod(uiThread = false)
    public boolean isFileExist(String jsonStr) {
        // Replies synchronously rather than through a callback. The result is true for a directory
        // as well as a file, because checkFileExist only tests existence.
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        String fileName = zFileBean.getFileName();
        final String filePath = getFilePath(fileName, zFileBean.isPrivate());
        return isWithinBase(filePath, zFileBean.isPrivate() ? BASE_PRIVATE_FILE_PATH : BASE_FILE_PATH)
                && checkFileExist(filePath);
    }

    /**
     * 供js调用获取指定文件信息
     *
     * @param jsonStr 参数json字符串
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void getFileInfo(String jsonStr, JSCallback callback) {
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        String fileName = zFileBean.getFileName();
        // The name is always resolved against the public base; the bean's isPrivate flag is not
        // used here.
        File file = new File(BASE_FILE_PATH + "/" + fileName);
        // fileInfo returns null for a missing path or a directory, so both cases reply with result
        // "fail".
        Map<String, Object> map = isWithinBase(file.getPath(), BASE_FILE_PATH) ? fileInfo(file) : null;
        Map<String, Object> result = new HashMap<>();
        if (map != null) {
            result.put("result", "success");
            result.put("data", map);
            callback.invoke(result);
        } else {
            result.put("result", "fail");
            callback.invoke(result);
        }
    }

    /**
     * 供js调用获取指定目录下的文件信息
     *
     * @param jsonStr 参数json字符串
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void getFileInfos(String jsonStr, JSCallback callback) {
        ZFileBean zFileBean = parseFileInfo(jsonStr);
        String fileName = zFileBean.getFileName();
        // Lists only the direct children of the directory; listFiles() returns null when the path
        // is not a directory.
        File dir = new File(BASE_FILE_PATH + "/" + fileName);
        File[] files = isWithinBase(dir.getPath(), BASE_FILE_PATH) ? dir.listFiles() : null;
        List<Map<String, Object>> infosList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // Subdirectories give null from fileInfo and are left out of the list.
                Map<String, Object> map = fileInfo(file);
                if (map != null) {
                    infosList.add(map);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        // An empty directory, or one that holds only subdirectories, also replies "fail", the same
        // as a missing directory.
        if (infosList.size() > 0) {
            result.put("result", "success");
            result.put("data", infosList);
            callback.invoke(result);
        } else {
            result.put("result", "fail");
            callback.invoke(result);
        }
    }

    /**
     * 下载文件，内容以Base64返回
     *
     * @param param 参数，包含url
     * @param callback 回调
     */
    @JSMethod(uiThread = false)
    public void downloadFile(Map<String, Object> param, final JSCallback callback) {
        // A missing "url" key fails at once; a value that is not a String throws
        // ClassCastException.
        String url = (String) param.get("url");
        if (url == null) {
            Map<String, String> result = new HashMap<>();
            result.put("result", "fail");
            callback.invoke(result);
            return;
        }
        //下载文件
        AxiosManager axiosManager = ManagerFactory.getManagerService(AxiosManager.class);
        WXRequest wxRequest = new WXRequest();
        wxRequest.method = "GET";
        wxRequest.url = url;
        // The GET request is issued through the bundle loader. onResponse encodes the whole body,
        // held in memory, as a single Base64 string under "data".
        axiosManager.loadJSBundle(wxRequest, new DefaultWXHttpAdapter.JSBundleCallback() {
            @Override
            public void onFailure(WXResponse response) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "fail");
                callback.invoke(result);
            }

            @Override
            public void onResponse(WXResponse response) {
                Map<String, String> result = new HashMap<>();
                result.put("result", "success");
                String data = Base64.encodeToString(response.originalData, Base64.NO_WRAP);
                result.put("data", data);
                callback.invoke(result);
            }
        });

    }


    /**
     * Resolves the path through the three-argument getFilePath without a type. The returned name
     * is the one passed in, not the name on disk.
     */
    private Map<String, Object> fileInfo(String deviceId, String fileName, boolean isPrivate) {
        final String filePath = getFilePath(deviceId, fileName, isPrivate);
        HashMap<String, Object> map;
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        map = new HashMap<>();
        // Both date keys carry lastModified(), in milliseconds since the epoch.
        map.put("creationDate", file.lastModified());
        map.put("modificationDate", file.lastModified());
        map.put("size", file.length());
        map.put("fileName", fileName);
        return map;
    }

    /**
     * Same fields as the overload above, except that the name comes from the File itself. Only
     * regular files produce a map.
     */
    private Map<String, Object> fileInfo(File file) {
        HashMap<String, Object> map;
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        map = new HashMap<>();
        map.put("creationDate", file.lastModified());
        map.put("modificationDate", file.lastModified());
        map.put("size", file.length());
        map.put("fileName", file.getName());
        return map;
    }

    /**
     * 文件不存在创建文件
     */
    private boolean createFileIfNotExist(String fileName, boolean isPrivate) {
        //构建文件目录
        final String filePath = getFilePath(fileName, isPrivate);
        // The result of mkdirs is ignored; if the directory could not be made, createNewFile
        // throws IOException and the method returns false. A file that already exists is left
        // untouched, and the method returns true.
        File file = new File(filePath);
        File fileDir = new File(file.getParent());
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * 文件不存在时创建文件夹及文件
     */
    private boolean createFileIfNotExist(String deviceId, String fileName) {
        // Creates the file without an extension.
        return createFileIfNotExist(deviceId, fileName, null);
    }

    /**
     * Always works under the public base, inside a per-deviceId subdirectory, with an optional "."
     * + fileType suffix.
     */
    private boolean createFileIfNotExist(String deviceId, String fileName, String fileType) {
        //构建文件目录
        final String dirPath = BASE_FILE_PATH + "/" + deviceId;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file;
        if (fileType != null) {
            file = new File(dir, fileName + "." + fileType);
        } else {
            file = new File(dir, fileName);
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * exists() is also true for directories.
     */
    private boolean checkFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }


    private ZFileBean parseFileInfo(String jsonStr) {
        ParseManager parseManager = ManagerFactory.getManagerService(ParseManager.class);
        return parseManager.parseObject(jsonStr, ZFileBean.class);
    }

    /**
     * Carries the JSON arguments of every JS method. Fields that are left unset keep their Java
     * defaults: fileType 0 means Base64, offset 0 and length 0 read the whole file, append false
     * truncates the file, and isPrivate false selects the public base.
     */
    public static class ZFileBean {
        /**
         * 文件类型，0为Base64编码的二进制
         */
        private int fileType;
        private String fileName;
        private String data;
        private long offset;
        private long length;
        private String charset;
        private boolean append;
        private boolean isPrivate = false;

        public int getFileType() {
            return fileType;
        }

        public void setFileType(int fileType) {
            this.fileType = fileType;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public long getOffset() {
            return offset;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }

        public String getCharset() {
            return charset;
        }

        public void setCharset(String charset) {
            this.charset = charset;
        }

        public boolean isAppend() {
            return append;
        }

        public void setAppend(boolean append) {
            this.append = append;
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        public void setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
        }
    }

    /**
     * Builds an AxiosResultBean from an OkHttp response. The headers are copied into a map of name
     * to values, and the body is read once and parsed as JSON. Only a JSONException is caught, and
     * it yields code -1 with the headers kept and no data; other exceptions propagate to the
     * caller. Subclasses supply the remaining Callback methods.
     */
    public abstract class DownloadFileCallback extends Callback<AxiosResultBean> {

        @Override
        public AxiosResultBean parseNetworkResponse(Response response, int id) throws Exception {
            Map<String, List<String>> responseHeader = new HashMap<>();
            for (Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet()) {
                responseHeader.put(header.getKey(), header.getValue());
            }
            AxiosResultBean axiosResultBean;
            try {
                axiosResultBean = new AxiosResultBean(
                        response.code(),
                        "",
                        JSON.parse(response.body().string()),
                        responseHeader);
            } catch (JSONException e) {
                e.printStackTrace();
                axiosResultBean = new AxiosResultBean(
                        -1,
                        "json解析错误",
                        null,
                        responseHeader);
            }
            return axiosResultBean;

        }

    }

}
