/*
 * Serves an in-memory OSS on MockWebServer: dispatch sends paths to the STS and sign helpers or to
 * handle, which checks the signature and then manages buckets, objects, listings and multipart
 * uploads, all under the one lock of the synchronized dispatch.
 */
package oss;

import com.alibaba.sdk.android.oss.common.utils.CRC64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * 阿里云OSS服务的替身（服务本身无法获得），在127.0.0.1上：
 * 把桶和对象存在内存里，执行SDK以路径形式（/BUCKET/KEY?子资源）发来的请求，并照OSS的格式应答。
 * 图片处理、文档预览与人脸、标签识别不重做：imm/detectface与imm/tagimage给出空结果，其它处理原样返回对象。
 * 启动：mvn -q compile exec:java -Dexec.args="PORT ACCESS_KEY_ID ACCESS_KEY_SECRET BUCKET..."
 */
public class OssServer extends Dispatcher {

    static class StoredObject {
        byte[] data;
        String contentType;
        String etag;
        Date lastModified = new Date();
        boolean multipart;
    }

    static class Bucket {
        final String acl;
        final TreeMap<String, StoredObject> objects = new TreeMap<>();

        Bucket(String acl) {
            this.acl = acl;
        }
    }

    static class Upload {
        final String bucket;
        final String key;
        final String contentType;
        final TreeMap<Integer, StoredObject> parts = new TreeMap<>();

        Upload(String bucket, String key, String contentType) {
            this.bucket = bucket;
            this.key = key;
            this.contentType = contentType;
        }
    }

    private final OssCredentials credentials;
    private final Map<String, Bucket> buckets = new TreeMap<>();
    private final Map<String, Upload> uploads = new TreeMap<>();
    private final MockWebServer server = new MockWebServer();

    public OssServer(String accessKeyId, String accessKeySecret, String... bucketNames) {
        credentials = new OssCredentials(accessKeyId, accessKeySecret);
        for (String name : bucketNames) {
            buckets.put(name, new Bucket("private"));
        }
        server.setDispatcher(this);
    }

    //端口为0时取一个空闲端口
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: OssServer PORT ACCESS_KEY_ID ACCESS_KEY_SECRET [BUCKET...]");
            System.exit(2);
        }
        String[] bucketNames = new String[args.length - 3];
        System.arraycopy(args, 3, bucketNames, 0, bucketNames.length);
        OssServer oss = new OssServer(args[1], args[2], bucketNames);
        oss.start(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in on " + oss.endpoint());
        Thread.currentThread().join();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("/sts".equals(request.getPath())) {
            return credentials.sts();
        }
        if ("/sign".equals(request.getPath())) {
            return credentials.sign(request);
        }
        HttpUrl url = HttpUrl.parse("http://127.0.0.1" + request.getPath());
        List<String> segments = url.pathSegments();
        String bucketName = segments.get(0);
        String key = key(segments);
        MockResponse response = handle(request, url, bucketName, key);
        if ("HEAD".equals(request.getMethod())) {
            //HEAD只有头，没有内容
            long length = response.getBody() == null ? 0 : response.getBody().size();
            response.setBody(new Buffer()).setHeader("Content-Length", length);
        }
        return response;
    }

    private MockResponse handle(RecordedRequest request, HttpUrl url, String bucketName, String key) {
        String method = request.getMethod();
        Bucket bucket = buckets.get(bucketName);
        MockResponse refused = credentials.check(request, url, "/" + bucketName + "/" + key,
                bucket != null && bucket.acl.startsWith("public-read"));
        if (refused != null) {
            return refused;
        }
        if (key.isEmpty() && "PUT".equals(method)) {
            if (bucket != null) {
                return error(409, "BucketAlreadyExists", "The requested bucket name is not available.");
            }
            String acl = request.getHeader("x-oss-acl");
            buckets.put(bucketName, new Bucket(acl == null ? "private" : acl));
            return answer(200);
        }
        if (bucket == null) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (key.isEmpty() && "GET".equals(method)) {
            return listObjects(bucket, bucketName, url);
        }
        String uploadId = url.queryParameter("uploadId");
        if (url.queryParameterNames().contains("uploads") && "POST".equals(method)) {
            uploadId = randomHex().toUpperCase();
            uploads.put(uploadId, new Upload(bucketName, key, contentType(request)));
            return xml(answer(200), "<InitiateMultipartUploadResult><Bucket>" + escape(bucketName) + "</Bucket><Key>"
                    + escape(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (uploadId != null) {
            return multipart(request, url, uploadId);
        }
        StoredObject object = bucket.objects.get(key);
        switch (method) {
            case "PUT":
                String source = request.getHeader("x-oss-copy-source");
                if (source == null) {
                    // The body is stored as sent: Content-MD5 is not verified, unlike real OSS,
                    // which answers InvalidDigest on a mismatch, and x-oss-meta headers are
                    // neither kept nor returned.
                    object = store(request.getBody().readByteArray(), contentType(request));
                } else {
                    List<String> from = HttpUrl.parse("http://127.0.0.1" + source).pathSegments();
                    Bucket fromBucket = buckets.get(from.get(0));
                    if (fromBucket == null) {
                        return error(404, "NoSuchBucket", "The specified bucket does not exist.");
                    }
                    StoredObject original = fromBucket.objects.get(key(from));
                    if (original == null) {
                        return error(404, "NoSuchKey", "The specified key does not exist.");
                    }
                    // The source's data and content type are always copied and
                    // x-oss-metadata-directive is ignored, so REPLACE does not take the request's
                    // headers as it does on real OSS.
                    object = store(original.data, original.contentType);
                }
                bucket.objects.put(key, object);
                MockResponse put = withCrc(answer(200).setHeader("ETag", quoted(object.etag)), object.data);
                if (source == null) {
                    return put;
                }
                return xml(put, "<CopyObjectResult><LastModified>" + iso8601(object.lastModified)
                        + "</LastModified><ETag>" + quoted(object.etag) + "</ETag></CopyObjectResult>");
            case "GET":
            case "HEAD":
                if (object == null) {
                    return error(404, "NoSuchKey", "The specified key does not exist.");
                }
                byte[] data = object.data;
                String contentType = object.contentType;
                String process = url.queryParameter("x-oss-process");
                if ("imm/detectface".equals(process) || "imm/tagimage".equals(process)) {
                    data = ("imm/detectface".equals(process) ? "{\"Faces\":[]}" : "{\"Tags\":[]}").getBytes();
                    contentType = "application/json";
                }
                // Range headers are ignored: the whole object comes back with 200, where real OSS
                // answers a byte range with 206 and only that part.
                return withCrc(answer(200), data).setHeader("Content-Type", contentType)
                        .setHeader("ETag", quoted(object.etag))
                        .setHeader("Last-Modified", rfc1123(object.lastModified))
                        .setHeader("x-oss-object-type", object.multipart ? "Multipart" : "Normal")
                        .setBody(new Buffer().write(data));
            // With an empty key this removes nothing and still answers 204, so a bucket is never
            // deleted, unlike real OSS, which deletes an empty bucket and refuses a full one with
            // BucketNotEmpty.
            case "DELETE":
                bucket.objects.remove(key);
                return answer(204);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private MockResponse listObjects(Bucket bucket, String bucketName, HttpUrl url) {
        String prefix = orEmpty(url.queryParameter("prefix"));
        String marker = orEmpty(url.queryParameter("marker"));
        String delimiter = orEmpty(url.queryParameter("delimiter"));
        int maxKeys = url.queryParameter("max-keys") == null ? 100 : Integer.parseInt(url.queryParameter("max-keys"));
        StringBuilder contents = new StringBuilder();
        StringBuilder commonPrefixes = new StringBuilder();
        String last = null;
        String nextMarker = null;
        int count = 0;
        for (Map.Entry<String, StoredObject> entry : bucket.objects.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int at = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String name = at < 0 ? key : key.substring(0, at + delimiter.length());
            //同一个公共前缀只列一次，标记之前的也不再列
            if (name.equals(last) || name.compareTo(marker) <= 0) {
                continue;
            }
            if (count == maxKeys) {
                nextMarker = last;
                break;
            }
            if (at < 0) {
                StoredObject object = entry.getValue();
                contents.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>")
                        .append(iso8601(object.lastModified)).append("</LastModified><ETag>").append(quoted(object.etag))
                        .append("</ETag><Type>").append(object.multipart ? "Multipart" : "Normal")
                        .append("</Type><Size>").append(object.data.length)
                        .append("</Size><StorageClass>Standard</StorageClass></Contents>");
            } else {
                commonPrefixes.append("<CommonPrefixes><Prefix>").append(escape(name)).append("</Prefix></CommonPrefixes>");
            }
            last = name;
            count++;
        }
        return xml(answer(200), "<ListBucketResult><Name>" + escape(bucketName) + "</Name><Prefix>" + escape(prefix)
                + "</Prefix><Marker>" + escape(marker) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys><Delimiter>"
                + escape(delimiter) + "</Delimiter><IsTruncated>" + (nextMarker != null) + "</IsTruncated>"
                + (nextMarker == null ? "" : "<NextMarker>" + escape(nextMarker) + "</NextMarker>")
                + contents + commonPrefixes + "</ListBucketResult>");
    }

    private MockResponse multipart(RecordedRequest request, HttpUrl url, String uploadId) {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        switch (request.getMethod()) {
            case "PUT":
                StoredObject part = store(request.getBody().readByteArray(), null);
                upload.parts.put(Integer.parseInt(url.queryParameter("partNumber")), part);
                return withCrc(answer(200).setHeader("ETag", quoted(part.etag)), part.data);
            case "GET":
                StringBuilder parts = new StringBuilder();
                for (Map.Entry<Integer, StoredObject> entry : upload.parts.entrySet()) {
                    parts.append("<Part><PartNumber>").append(entry.getKey()).append("</PartNumber><LastModified>")
                            .append(iso8601(entry.getValue().lastModified)).append("</LastModified><ETag>")
                            .append(quoted(entry.getValue().etag)).append("</ETag><Size>")
                            .append(entry.getValue().data.length).append("</Size></Part>");
                }
                // The listing is never truncated, and max-parts and part-number-marker are
                // ignored.
                return xml(answer(200), "<ListPartsResult><Bucket>" + escape(upload.bucket) + "</Bucket><Key>"
                        + escape(upload.key) + "</Key><UploadId>" + uploadId + "</UploadId><MaxParts>1000</MaxParts>"
                        + "<IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
            case "POST":
                //按请求里列出的分片号拼成对象
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                // Only PartNumber values are read: part ETags are not compared, order is not
                // checked and no minimum part size applies, where real OSS answers InvalidPart,
                // InvalidPartOrder or EntityTooSmall.
                Matcher numbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(request.getBody().readUtf8());
                int count = 0;
                while (numbers.find()) {
                    StoredObject listed = upload.parts.get(Integer.parseInt(numbers.group(1)));
                    if (listed == null) {
                        return error(400, "InvalidPart", "One or more of the specified parts could not be found.");
                    }
                    whole.write(listed.data, 0, listed.data.length);
                    count++;
                }
                StoredObject object = store(whole.toByteArray(), upload.contentType);
                // The ETag is the MD5 of the whole joined data plus the part count, which is not
                // how real OSS derives a multipart ETag, so the two differ for the same parts.
                object.etag = object.etag + "-" + count;
                object.multipart = true;
                buckets.get(upload.bucket).objects.put(upload.key, object);
                uploads.remove(uploadId);
                return xml(withCrc(answer(200), object.data), "<CompleteMultipartUploadResult><Location>"
                        + endpoint() + "/" + escape(upload.bucket) + "/" + escape(upload.key) + "</Location><Bucket>"
                        + escape(upload.bucket) + "</Bucket><Key>" + escape(upload.key) + "</Key><ETag>"
                        + quoted(object.etag) + "</ETag></CompleteMultipartUploadResult>");
            case "DELETE":
                uploads.remove(uploadId);
                return answer(204);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static StoredObject store(byte[] data, String contentType) {
        StoredObject object = new StoredObject();
        object.data = data;
        object.contentType = contentType;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            object.etag = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    //路径段里桶名之后的部分就是对象名
    private static String key(List<String> segments) {
        return String.join("/", segments.subList(1, segments.size()));
    }

    static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String contentType(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        return contentType == null ? "application/octet-stream" : contentType;
    }

    static MockResponse answer(int status) {
        return new MockResponse().setResponseCode(status)
                .setHeader("x-oss-request-id", randomHex().substring(0, 24).toUpperCase())
                .setHeader("Date", rfc1123(new Date()));
    }

    static MockResponse error(int status, String code, String message) {
        MockResponse response = answer(status);
        return xml(response, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message><RequestId>"
                + response.getHeaders().get("x-oss-request-id") + "</RequestId></Error>");
    }

    private static MockResponse xml(MockResponse response, String body) {
        return response.setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static MockResponse withCrc(MockResponse response, byte[] data) {
        CRC64 crc = new CRC64();
        crc.update(data, 0, data.length);
        return response.setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
    }

    private static String quoted(String etag) {
        return "\"" + etag + "\"";
    }

    static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String rfc1123(Date date) {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", date);
    }

    static String iso8601(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date);
    }

    static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
