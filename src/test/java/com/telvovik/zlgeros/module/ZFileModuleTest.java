/*
 * Tests ZFileModule's file calls and its downloader on a hosted page, with the test as each call's
 * callback. Files are written, appended to, read, checked, described, listed and deleted, both as
 * text (fileType 1) and in private storage. Missing files fail. So does a name with ../ that
 * resolves above the base folder, and the file outside stays untouched. downloadFile answers a
 * Base64 body or a fail map. DownloadFileCallback turns a JSON body into an AxiosResultBean with
 * status, data and lower-cased headers, and any other body into status -1.
 */
package com.telvovik.zlgeros.module;

import static org.junit.Assert.*;

import com.eros.framework.model.AxiosResultBean;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BiConsumer;

import okhttp3.*;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class ZFileModuleTest extends PageHost {
    /**
     * The answer of calls that reply with a map, such as getFileInfo and downloadFile, when they
     * fail.
     */
    private static final Map<?, ?> FAIL = Collections.singletonMap("result", "fail");
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh module.
     */
    private final ZFileModule module = onPage(new ZFileModule());

    /** The page's JSON, with ' for ". */
    private static String json(String json) {
        // Single quotes keep the JSON readable in Java strings: {'a':1} becomes {"a":1}.
        return json.replace('\'', '"');
    }

    /**
     * Calls a module method with the converted JSON and the test as callback, then returns its
     * answer.
     */
    private Object call(BiConsumer<String, JSCallback> method, String json) throws InterruptedException {
        method.accept(json(json), this);
        return next();
    }

    @Test
    public void filesAreWrittenReadListedAndDeleted() throws Exception {
        assertEquals("success", call(module::writeFile, "{'fileName':'d/a','fileType':1,'data':'hi '}"));
        // append adds to the end: "hi " plus "you" gives "hi you", six bytes, the size checked
        // below.
        assertEquals("success", call(module::writeFile, "{'fileName':'d/a','fileType':1,'data':'you','append':true}"));
        // The readFile below must still succeed once write access is gone.
        assertTrue(new File(ZFileModule.getFilePath("d/a", false)).setReadOnly()); // only read
        assertEquals("hi you", call(module::readFile, "{'fileName':'d/a','fileType':1}"));
        // With isPrivate set, the file goes under the private path, as getFilePath(name, true)
        // gives it.
        assertEquals("success", call(module::writeFile, "{'fileName':'b.bin','data':'AAEC','isPrivate':true}"));
        assertEquals("fail", call(module::writeFile, "{'fileName':'b.bin','isPrivate':true}")); // no data: kept
        assertEquals("AAEC", call(module::readFile, "{'fileName':'b.bin','isPrivate':true}"));
        assertTrue(new File(ZFileModule.getFilePath("b.bin", true)).isFile());
        // isFileExist answers by its return value, not through the callback.
        assertTrue(module.isFileExist(json("{'fileName':'d/a'}")));

        String info = call(module::getFileInfo, "{'fileName':'d/a'}").toString();
        assertTrue(info.contains("size=6"));
        // Asking for the folder d lists its entries, each by file name.
        String infos = call(module::getFileInfos, "{'fileName':'d'}").toString();
        assertTrue(infos.contains("fileName=a"));
        assertEquals("success", call(module::deleteFile, "{'fileName':'d/a'}"));
        assertFalse(module.isFileExist(json("{'fileName':'d/a'}")));
    }

    @Test
    public void missingFilesAndPathsLeavingTheBaseFail() throws Exception {
        assertEquals("fail", call(module::readFile, "{'fileName':'none.txt'}"));
        // getFileInfo answers the whole fail map, not just the word fail.
        assertEquals(FAIL, call(module::getFileInfo, "{'fileName':'none.txt'}"));

        // A real file one level above the base, where ../out.txt resolves from inside it.
        File outside = new File(ZFileModule.BASE_FILE_PATH + "/../out.txt");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[]{1});
        String json = "{'fileName':'../out.txt','fileType':1,'data':'x'}";
        // Writing, reading, deleting and the existence check all refuse a name that resolves
        // outside the base.
        assertEquals("fail", call(module::writeFile, json));
        assertEquals("fail", call(module::readFile, json));
        assertEquals("fail", call(module::deleteFile, json));
        assertFalse(module.isFileExist(json(json)));
        // Still one byte long, so the outside file was neither written nor deleted.
        assertEquals(1, outside.length());
    }

    @Test
    public void downloadFileGivesTheBodyAsBase64OrFail() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("body"));
        server.enqueue(new MockResponse().setResponseCode(404));
        module.downloadFile(Collections.singletonMap("url", (Object) server.url("/f").toString()), this);
        // The first queued response is served; its body comes back Base64-encoded under data.
        assertEquals("Ym9keQ==", ((Map<?, ?>) next()).get("data"));
        // The /g request gets the queued 404; the empty and null URLs fail as well, and each case
        // answers FAIL.
        for (String url : new String[]{server.url("/g").toString(), "", null}) {
            module.downloadFile(Collections.singletonMap("url", (Object) url), this);
            assertEquals(FAIL, next());
        }
        server.shutdown();
    }

    @Test
    public void downloadCallbackParsesJsonAndOtherBodies() throws Exception {
        // DownloadFileCallback is an inner class of ZFileModule, so it needs an enclosing module
        // instance; only parsing is tested, so the other callbacks stay empty.
        ZFileModule.DownloadFileCallback parser = module.new DownloadFileCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {}

            @Override
            public void onResponse(AxiosResultBean response, int id) {}
        };
        AxiosResultBean json = parser.parseNetworkResponse(response("{\"a\":1}"), 0);
        assertEquals(200, (int) json.status);
        assertEquals("{\"a\":1}", json.data.toString());
        // The X-H header is read back under the lower-case key x-h, as a list of its values.
        assertEquals(Collections.singletonList("v"), json.header.get("x-h"));
        AxiosResultBean text = parser.parseNetworkResponse(response("<html>"), 0);
        // A body that is not JSON gives status -1 and no data.
        assertEquals(-1, (int) text.status);
        assertNull(text.data);
    }

    private static Response response(String body) {
        // Builds a response by hand, so parsing runs without any network call.
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("X-H", "v")
                .body(ResponseBody.create(null, body)).build();
    }
}
