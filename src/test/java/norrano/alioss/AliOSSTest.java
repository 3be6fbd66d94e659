/*
 * Exercises AliOSS end to end against a local OssServer. Each test starts a fresh server, created
 * with keys ak/sk and the names demo and other, which are the buckets the tests use. It then
 * initialises a new module with those keys and sends call lines through AliOSSExample.call. Tests
 * compare either the exact answer strings or fields of the final answer's JSON. The helpers build
 * on one another: last takes the final answer, json parses it, and put writes put.txt and uploads
 * it. Further tests switch the credentials to STS tokens or a signing URL by calling init again.
 */
package norrano.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {

    private OssServer oss;
    private AliOSS module;

    @Before
    public void setUp() throws Exception {
        // The server is started before the module is built, because init needs oss.endpoint().
        oss = new OssServer("ak", "sk", "demo", "other");
        oss.start(0);
        module = new AliOSS(new UZWebView(RuntimeEnvironment.getApplication()));
        // Every test begins initialised with plain keys. Tests that call init again replace that
        // configuration for the rest of the test.
        init("accessKeyId:'ak', accessKeySecret:'sk'");
    }

    @After
    public void tearDown() throws Exception {
        oss.stop();
    }

    private void init(String credentials) throws Exception {
        assertEquals("success {\"msg\":\"初始化成功！\"}",
                last("init {endpoint:'" + oss.endpoint() + "', bucketName:'demo', " + credentials + "}"));
    }

    /**
     * This is a plain unsigned GET. It returns the body only when the URL carries its own
     * signature or the bucket allows public reads, as the url and public-read tests show.
     */
    private String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    //调用一次，返回所有回调
    private List<String> call(String line) throws Exception {
        return AliOSSExample.call(module, line);
    }

    //调用一次，返回结束的回调
    private String last(String line) throws Exception {
        List<String> answers = call(line);
        // call never returns an empty list, so this index is valid. The entry may still be a
        // timeout line instead of a callback.
        return answers.get(answers.size() - 1);
    }

    //结束回调里的JSON
    private JSONObject json(String line) throws Exception {
        String answer = last(line);
        // The text after the first space is parsed whether the answer is success, error or result.
        // For "success {\"exist\":true}" this gives {"exist":true}. A timeout line is not JSON and
        // makes the parse throw.
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    private File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private void file(String name, byte[] data) throws Exception {
        Files.write(file(name).toPath(), data);
    }

    private void put(String key, String content) throws Exception {
        // An empty bucketName stands for the bucket given to init. The exist checks that follow a
        // put without a bucket rely on that.
        put(key, content, "");
    }

    private void put(String key, String content, String bucketName) throws Exception {
        // Each put overwrites put.txt. Only the object key and bucket decide where the content
        // ends up.
        file("put.txt", content.getBytes("UTF-8"));
        // Only the final answer is checked. Any progress callbacks before it are ignored.
        assertTrue(last("upload {file:'fs://put.txt', name:'" + key + "', bucketName:'" + bucketName + "'}")
                .startsWith("success {\"oper\":\"complete\""));
    }

    @Test
    public void initRefusesMissingOrBadValues() throws Exception {
        // An empty secret counts as missing. A non-http sign URL is refused, and a sign URL does
        // not replace the required endpoint.
        assertEquals("error {\"msg\":\"缺少必要参数！\"}",
                last("init {endpoint:'http://127.0.0.1:1', bucketName:'b', accessKeyId:'ak', accessKeySecret:''}"));
        assertEquals("error {\"msg\":\"签名URL不合法！\"}",
                last("init {endpoint:'http://127.0.0.1:1', bucketName:'b', signUrl:'ftp://127.0.0.1/sign'}"));
        assertEquals("error {\"msg\":\"缺少必要参数！\"}", last("init {bucketName:'b', signUrl:'http://127.0.0.1:1/sign'}"));
    }

    @Test
    public void uploadReportsProgressThenETag() throws Exception {
        file("a.txt", "hello aliOSS".getBytes("UTF-8"));
        // Here verify is lowercase "crc" and elsewhere "CRC"; both are accepted. The first answer
        // is a progress callback and the last is the completion.
        List<String> answers = call("upload {file:'fs://a.txt', name:'a.txt', verify:'crc'}");
        assertTrue(answers.get(0).startsWith("success {\"oper\":\"progress\",\"progress\":"));
        JSONObject done = new JSONObject(answers.get(answers.size() - 1).substring("success ".length()));
        assertEquals("complete", done.getString("oper"));
        // The same 12-byte content gives the same ETag in the upload, uploadSync, getObject and
        // getHead checks.
        assertEquals("8F0C7575542A6E9364FB3C6B5C032EED", done.getString("ETag"));
    }

    @Test
    public void uploadSyncReturnsResult() throws Exception {
        file("a.txt", "hello aliOSS".getBytes("UTF-8"));
        JSONObject result = json("uploadSync {file:'fs://a.txt', name:'a.txt', verify:'CRC'}");
        // uploadSync answers through its return value, so json reads the "result ..." line rather
        // than a callback.
        assertEquals(true, result.getBoolean("code"));
        assertEquals("8F0C7575542A6E9364FB3C6B5C032EED", result.getString("ETag"));
        // A missing local file gives code false in the result instead of an error callback.
        assertEquals(false, json("uploadSync {file:'fs://none.txt', name:'a.txt'}").getBoolean("code"));
    }

    @Test
    public void resumableUploadSendsParts() throws Exception {
        // 600 KiB of random bytes from seed 1, so every run uploads the same data.
        byte[] data = new byte[600 * 1024];
        new Random(1).nextBytes(data);
        file("big.bin", data);
        assertTrue(last("resumableUpload {file:'fs://big.bin', name:'big.bin', verify:'CRC'}")
                .startsWith("success {\"oper\":\"complete\",\"requestId\":"));
        // Only big.bin exists in the bucket, so it is object 0 of the listing.
        JSONObject listed = json("listObjects {}").getJSONArray("objects").getJSONObject(0);
        assertEquals("Multipart", listed.getString("status"));
        // An ETag suffix of -3 shows the upload was completed from three parts.
        assertTrue(listed.getString("ETag").endsWith("-3"));
        // Downloading the object again checks both the reported length and every byte, so the part
        // boundaries lost nothing.
        assertEquals(600 * 1024, json("getObject {objectKey:'big.bin', saveAs:'fs://back.bin', verify:'CRC'}").getLong("contentLength"));
        assertArrayEquals(data, Files.readAllBytes(file("back.bin").toPath()));
    }

    @Test
    public void createFolderPutsKeyWithSlash() throws Exception {
        // Folder name photos becomes the key "photos/", which exist then finds.
        assertEquals("success {\"oper\":\"success\"}", last("createFolder {name:'photos'}"));
        assertEquals(true, json("exist {objectKey:'photos/'}").getBoolean("exist"));
    }

    @Test
    public void renameCopiesThenDeletes() throws Exception {
        put("old.txt", "x");
        // rename leaves only the new key: old.txt no longer exists and new.txt does.
        assertEquals("success {\"oper\":\"success\"}", last("rename {name:'old.txt', newName:'new.txt'}"));
        assertEquals(false, json("exist {objectKey:'old.txt'}").getBoolean("exist"));
        assertEquals(true, json("exist {objectKey:'new.txt'}").getBoolean("exist"));
    }

    @Test
    public void getObjectSavesTheFile() throws Exception {
        put("docs/a.txt", "hello aliOSS");
        List<String> answers = call("getObject {objectKey:'docs/a.txt', saveAs:'fs://saved.txt', verify:'CRC'}");
        // The 12-byte object produces exactly one progress callback at 100.00%, so the completion
        // is answers.get(1).
        assertEquals("success {\"oper\":\"progress\",\"progress\":\"100.00%\"}", answers.get(0));
        JSONObject done = new JSONObject(answers.get(1).substring("success ".length()));
        assertEquals(file("saved.txt").getAbsolutePath(), done.getString("path"));
        assertEquals("text/plain", done.getString("contentType"));
        assertEquals("8F0C7575542A6E9364FB3C6B5C032EED", done.getString("ETag"));
        assertEquals("hello aliOSS", new String(Files.readAllBytes(file("saved.txt").toPath()), "UTF-8"));
    }

    @Test
    public void getHeadGivesMetadata() throws Exception {
        put("a.txt", "hello aliOSS");
        JSONObject head = json("getHead {objectKey:'a.txt'}");
        assertEquals(12, head.getLong("contentLength"));
        assertEquals("8F0C7575542A6E9364FB3C6B5C032EED", head.getString("ETag"));
        // lastModified is formatted as yyyy/MM/dd HH:mm:ss, e.g. 2000/01/31 09:05:00.
        assertTrue(head.getString("lastModified").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void existAndDelete() throws Exception {
        put("a.txt", "x");
        assertEquals(true, json("exist {objectKey:'a.txt'}").getBoolean("exist"));
        assertEquals("success {\"oper\":\"success\",\"deleted\":true}", last("delete {objectKey:'a.txt'}"));
        assertEquals(false, json("exist {objectKey:'a.txt'}").getBoolean("exist"));
    }

    @Test
    public void listObjectsByPrefixAndCurrentLevel() throws Exception {
        put("docs/a.txt", "a");
        put("docs/b.txt", "b");
        put("top.txt", "t");
        // maxKeys 1 returns only docs/a.txt, and marker is the last key returned. Passing that
        // marker back gives the next page, which starts at docs/b.txt.
        JSONObject docs = json("listObjects {prefix:'docs/', maxKeys:1}");
        assertEquals("docs/a.txt", docs.getJSONArray("objects").getJSONObject(0).getString("key"));
        assertEquals(1, docs.getInt("length"));
        assertEquals("docs/a.txt", docs.getString("marker"));
        assertEquals("docs/b.txt", json("listObjects {prefix:'docs/', marker:'docs/a.txt'}")
                .getJSONArray("objects").getJSONObject(0).getString("key"));
        // current:true lists one level only. docs/ appears as a folder entry, compared as exact
        // JSON text so key order and escaping must match, ahead of top.txt, and length counts both
        // entries.
        JSONObject current = json("listObjects {current:true}");
        assertEquals("{\"key\":\"docs\\/\",\"isDir\":true}", current.getJSONArray("objects").getString(0));
        assertEquals("top.txt", current.getJSONArray("objects").getJSONObject(1).getString("key"));
        assertEquals(2, current.getInt("length"));
    }

    @Test
    public void copyToAnotherBucket() throws Exception {
        put("a.txt", "x");
        assertEquals("success {\"oper\":\"success\",\"result\":true}",
                last("copy {objectKey:'a.txt', toBucketName:'other', toObjectKey:'b.txt'}"));
        // exist with bucketName other shows the copy left the init bucket and reached the target
        // bucket.
        assertEquals(true, json("exist {bucketName:'other', objectKey:'b.txt'}").getBoolean("exist"));
    }

    @Test
    public void createBucketOnce() throws Exception {
        assertEquals("success {\"oper\":\"success\",\"result\":true}", last("createBucket {bucketName:'fresh'}"));
        // A second create of the same name fails with code 500. The server's message is passed
        // through after "ServiceException:".
        assertEquals("error {\"code\":500,\"msg\":\"ServiceException:The requested bucket name is not available.\"}",
                last("createBucket {bucketName:'fresh'}"));
    }

    @Test
    public void urlServesTheObject() throws Exception {
        put("a.txt", "hello aliOSS");
        // A URL signed for 60 seconds can be fetched without credentials.
        assertEquals("hello aliOSS", fetch(json("url {objectKey:'a.txt', expired:60}").getString("url")));
    }

    @Test
    public void previewDocAsksForPreview() throws Exception {
        // a.doc is never uploaded, so only the URL is built. It is decoded before checking. copy:1
        // adds ",copy_1" to the process value, and the trailing & shows more query parameters
        // follow.
        String url = URLDecoder.decode(json("previewDoc {objectKey:'a.doc', copy:1}").getString("url"), "UTF-8");
        assertTrue(url, url.startsWith(oss.endpoint() + "/demo/a.doc?x-oss-process=imm/previewdoc,copy_1&"));
        assertTrue(URLDecoder.decode(json("previewDoc {objectKey:'a.doc'}").getString("url"), "UTF-8")
                .contains("x-oss-process=imm/previewdoc&"));
    }

    @Test
    public void detectFaceAndTagImage() throws Exception {
        put("face.jpg", "jpg");
        // The stored bytes are not an image. Only the wrapping of the server's JSON under result
        // is checked.
        assertEquals("success {\"oper\":\"complete\",\"result\":{\"Faces\":[]}}", last("detectFace {objectKey:'face.jpg'}"));
        assertEquals("success {\"oper\":\"complete\",\"result\":{\"Tags\":[]}}", last("tagImage {objectKey:'face.jpg'}"));
    }

    @Test
    public void errorsGiveTheirCodes() throws Exception {
        // Each line lacks a required parameter, e.g. upload without file or getObject without
        // saveAs, and all of them give code 412.
        String empty = "error {\"code\":412,\"msg\":\"参数设置不正确！\"}";
        for (String line : Arrays.asList("upload {name:'a'}", "resumableUpload {file:'fs://a'}", "createFolder {}",
                "rename {name:'a'}", "getObject {objectKey:'a'}", "getHead {}", "exist {}", "delete {}", "copy {}",
                "createBucket {}")) {
            assertEquals(line, empty, last(line));
        }
        String missing = "error {\"code\":404,\"msg\":\"文件不存在！\"}";
        assertEquals(missing, last("upload {file:'fs://none', name:'a'}"));
        assertEquals(missing, last("resumableUpload {file:'fs://none', name:'a'}"));
        // A key missing on the server gives 500 with an "Error:" prefix, unlike the createBucket
        // failure above.
        assertEquals("error {\"code\":500,\"msg\":\"Error:ServiceException:The specified key does not exist.\"}",
                last("getObject {objectKey:'none', saveAs:'fs://none'}"));
        assertEquals("error {\"code\":500,\"msg\":\"Error:ServiceException:The specified key does not exist.\"}",
                last("detectFace {objectKey:'none'}"));
    }

    @Test
    public void stsServerOverHttp() throws Exception {
        // STS credentials come from the server's /sts endpoint, with extra form params and
        // headers. The signed URL then carries a security-token and an access key id that starts
        // with "STS.".
        init("stsUrl:'" + oss.endpoint() + "/sts', params:{user:'u1'}, headers:{'X-App':'demo'}");
        put("a.txt", "hello aliOSS");
        String url = json("url {objectKey:'a.txt'}").getString("url");
        assertTrue(url, url.contains("security-token=") && url.contains("OSSAccessKeyId=STS."));
        assertEquals("hello aliOSS", fetch(url));
    }

    @Test
    public void stsTokenFromLocalFile() throws Exception {
        HttpURLConnection sts = (HttpURLConnection) new URL(oss.endpoint() + "/sts").openConnection();
        sts.setRequestMethod("POST");
        try (InputStream in = sts.getInputStream()) {
            file("sts.json", in.readAllBytes());
        }
        init("stsUrl:'fs://sts.json'");
        put("a.txt", "hello aliOSS");
    }

    @Test
    public void signingServer() throws Exception {
        // With signUrl, the module gets each signature from the server's /sign endpoint and holds
        // no secret. The round trip is an upload followed by a download.
        init("signUrl:'" + oss.endpoint() + "/sign'");
        put("a.txt", "hello aliOSS");
        json("getObject {objectKey:'a.txt', saveAs:'fs://saved.txt'}");
        assertEquals("hello aliOSS", new String(Files.readAllBytes(file("saved.txt").toPath()), "UTF-8"));
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        // init accepts the wrong secret. The failure appears only at the first request, as a
        // signature mismatch reported by the server.
        init("accessKeyId:'ak', accessKeySecret:'wrong'");
        file("a.txt", "x".getBytes("UTF-8"));
        assertEquals("error {\"code\":500,\"msg\":\"Error:ServiceException:The request signature we calculated does not match the signature you provided.\"}",
                last("upload {file:'fs://a.txt', name:'a.txt'}"));
    }

    @Test
    public void publicReadBucketServesUnsignedGet() throws Exception {
        assertEquals("success {\"oper\":\"success\",\"result\":true}", last("createBucket {bucketName:'pub', acl:'public-read'}"));
        // The same key holds different content in the two buckets. The unsigned fetch returns
        // "public" from pub, while demo answers 403.
        put("a.txt", "private");
        put("a.txt", "public", "pub");
        assertEquals("public", fetch(oss.endpoint() + "/pub/a.txt"));
        assertEquals(403, ((HttpURLConnection) new URL(oss.endpoint() + "/demo/a.txt").openConnection()).getResponseCode());
    }
}
