/*
 * Verifies HMAC-SHA1 signatures on header-signed and URL-signed requests, using either the one
 * fixed key pair or temporary keys handed out by sts, and signs form content for the sign
 * endpoint.
 */
package oss;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * OSS服务替身的签名检查，以及应用自己的两个服务器的替身（它们无法获得），都在OSS替身的端口上：
 * POST /sts 代替应用的STS服务器，发给临时密钥和SecurityToken；
 * POST /sign 代替应用的签名服务器，用表单字段content算出「OSS AccessKeyId:签名」。
 */
class OssCredentials {

    //参与签名的子资源
    private static final String[] SIGNED = {"acl", "uploads", "uploadId", "partNumber", "x-oss-process", "security-token",
            "response-content-type", "response-content-disposition", "response-cache-control", "response-expires"};

    static class Temporary {
        final String secret = OssServer.randomHex();
        final String token = OssServer.randomHex();
        final Date expiration = new Date(System.currentTimeMillis() + 3600 * 1000L);
    }

    private final String accessKeyId;
    private final String accessKeySecret;
    private final Map<String, Temporary> temporary = new HashMap<>();

    OssCredentials(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    MockResponse sts() {
        String id = "STS." + OssServer.randomHex().substring(0, 16);
        Temporary keys = new Temporary();
        temporary.put(id, keys);
        return OssServer.answer(200).setHeader("Content-Type", "application/json")
                .setBody("{\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + keys.secret + "\",\"SecurityToken\":\""
                        + keys.token + "\",\"Expiration\":\"" + OssServer.format("yyyy-MM-dd'T'HH:mm:ss'Z'", keys.expiration) + "\"}");
    }

    MockResponse sign(RecordedRequest request) {
        for (String field : request.getBody().readUtf8().split("&")) {
            if (field.startsWith("content=")) {
                String content = URLDecoder.decode(field.substring("content=".length()), StandardCharsets.UTF_8);
                return OssServer.answer(200).setBody("OSS " + accessKeyId + ":" + signature(accessKeySecret, content));
            }
        }
        return OssServer.answer(400).setBody("no content to sign");
    }

    //检查签名：可以放行时返回null，否则返回OSS的错误应答
    MockResponse check(RecordedRequest request, HttpUrl url, String resource, boolean publicRead) {
        String authorization = request.getHeader("Authorization");
        String id;
        String givenSignature;
        String date;
        String token;
        if (authorization != null && authorization.startsWith("OSS ")) {
            id = authorization.substring("OSS ".length(), authorization.lastIndexOf(':'));
            givenSignature = authorization.substring(authorization.lastIndexOf(':') + 1);
            // The Date header is only signed and is never compared with the clock, whereas real
            // OSS refuses requests whose time is too far off with RequestTimeTooSkewed.
            date = request.getHeader("Date");
            token = request.getHeader("x-oss-security-token");
        } else if (url.queryParameter("Signature") != null) {
            //带签名的URL：Expires代替Date
            id = url.queryParameter("OSSAccessKeyId");
            givenSignature = url.queryParameter("Signature");
            date = url.queryParameter("Expires");
            token = url.queryParameter("security-token");
            if (Long.parseLong(date) < System.currentTimeMillis() / 1000) {
                return OssServer.error(403, "AccessDenied", "Request has expired.");
            }
        } else if (publicRead && ("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()))) {
            return null;
        } else {
            return OssServer.error(403, "AccessDenied", "You have no right to access this object because of bucket acl.");
        }
        String secret = accessKeySecret;
        if (!accessKeyId.equals(id)) {
            Temporary keys = temporary.get(id);
            if (keys == null) {
                return OssServer.error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            }
            if (!keys.token.equals(token) || keys.expiration.before(new Date())) {
                return OssServer.error(403, "InvalidSecurityToken", "The security token you provided is invalid.");
            }
            secret = keys.secret;
        }
        StringBuilder content = new StringBuilder(request.getMethod()).append('\n')
                .append(OssServer.orEmpty(request.getHeader("Content-MD5"))).append('\n')
                .append(OssServer.orEmpty(request.getHeader("Content-Type"))).append('\n')
                .append(OssServer.orEmpty(date)).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (String name : request.getHeaders().names()) {
            if (name.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(), request.getHeader(name).trim());
            }
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            content.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        content.append(resource);
        TreeMap<String, String> subResources = new TreeMap<>();
        // Only the listed sub-resources enter the signed string, while real OSS also signs others
        // such as delete, cors, lifecycle, append and position, so requests using those fail here
        // with SignatureDoesNotMatch.
        for (String name : SIGNED) {
            if (url.queryParameterNames().contains(name)) {
                subResources.put(name, url.queryParameter(name));
            }
        }
        char separator = '?';
        for (Map.Entry<String, String> subResource : subResources.entrySet()) {
            content.append(separator).append(subResource.getKey());
            if (subResource.getValue() != null && !subResource.getValue().trim().isEmpty()) {
                content.append('=').append(subResource.getValue());
            }
            separator = '&';
        }
        if (!signature(secret, content.toString()).equals(givenSignature)) {
            return OssServer.error(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.");
        }
        return null;
    }

    static String signature(String secret, String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
