/*
 * Bridges a script-facing module to Alibaba Cloud OSS: each public jsmethod_ reads its options
 * from the UZModuleContext, builds an SDK request, runs it, and reports JSON back through success
 * or error. init has to be called first, because it chooses how requests are signed and creates
 * the oss client that the other methods share. Credentials come from an STS token endpoint, a
 * remote signing endpoint, or a plain key pair, checked in that order. Most operations are
 * asynchronous: progress events are sent with success(ret, false) so the script callback stays
 * open, and final results are sent with true. Parameter problems report code 412, a missing local
 * file reports 404, and SDK or I/O failures report 500.
 */
package norrano.alioss;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.CannedAccessControlList;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.CreateBucketRequest;
import com.alibaba.sdk.android.oss.model.CreateBucketResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliOSS extends UZModule {

    private String stsUrlString;
    private String signUrl;
    /**
     * Default bucket for operations whose bucketName option is empty; init sets it from bucketName
     * and lets a non-empty defaultBucketName replace it.
     */
    private String bucketName;
    /**
     * OSS endpoint handed to the OSSClient constructor; the sign and key-pair branches require it
     * to be non-empty, while the STS branch does not check it.
     */
    private String endpoint;
    /**
     * Used only by the plain key-pair branch, which requires both this and the secret to be
     * non-empty.
     */
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Extra HTTP headers added to every STS or signing POST; may be null, so both providers check
     * for null and emptiness before iterating.
     */
    private JSONObject customHeaders;
    /**
     * Extra form values added to every STS or signing POST; also null-checked before use.
     */
    private JSONObject customParams;
    /**
     * Shared client created at the end of a successful init; the other methods call it directly
     * without checking whether init ran.
     */
    private OSS oss;

    /**
     * SimpleDateFormat is not thread-safe, and dates are formatted inside SDK callbacks, so each
     * thread gets its own formatter; it uses the default time zone.
     */
    ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }
    };


    /**
     * Only hands the web view to UZModule; no OSS state exists until jsmethod_init runs.
     */
    public AliOSS(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads every setting into fields, picks one credential provider, builds the client
     * configuration, and stores the new OSSClient in oss before reporting success. Option timeout
     * is given in seconds and multiplied by 1000 for the connection timeout, so the default 15
     * becomes 15000; socketTimeout is scaled the same way, concurrent defaults to 5, and retry
     * defaults to 2. A validation failure returns before oss is assigned, so a client from an
     * earlier init stays in place.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        //初始化参数
        endpoint = moduleContext.optString("endpoint");
        accessKeyId = moduleContext.optString("accessKeyId");
        accessKeySecret = moduleContext.optString("accessKeySecret");
        bucketName = moduleContext.optString("bucketName");
        signUrl = moduleContext.optString("signUrl");
        stsUrlString = moduleContext.optString("stsUrl");
        customParams = moduleContext.optJSONObject("params");
        customHeaders = moduleContext.optJSONObject("headers");

        // defaultBucketName overrides bucketName when both are given, for example bucketName "a"
        // with defaultBucketName "b" leaves "b".
        if (!"".equals(moduleContext.optString("defaultBucketName"))) {
            bucketName = moduleContext.optString("defaultBucketName");
        }

        // A single error object is shared by the three validation branches below; each branch
        // fills it with a message before calling error.
        JSONObject err = new JSONObject();
        OSSCredentialProvider credentialProvider;
        // The STS branch comes first and does not check that endpoint or bucketName are set, so an
        // stsUrl alone is enough to reach client creation.
        if (!"".equals(stsUrlString)) {
            //设置STS服务地址
            if (!stsUrlString.toUpperCase().startsWith("HTTP://") && !stsUrlString.toUpperCase().startsWith("HTTPS://")) {
                stsUrlString = "file:///" + makeRealPath(stsUrlString);
            }
            // The SDK calls getFederationToken whenever it needs temporary credentials; each call
            // posts the custom params and headers to stsUrlString and builds a token from the JSON
            // reply.
            credentialProvider = new OSSFederationCredentialProvider() {
                @Override
                public OSSFederationToken getFederationToken() {
                    OSSFederationToken token;
                    try {
                        // The shared HTTP client is created before instance() is used, on every
                        // token fetch rather than once during init.
                        APICloudHttpClient.createInstance(context());
                        HttpParams params = new HttpParams();
                        // Each custom param is copied as a form value; getString turns non-string
                        // JSON values into their string form.
                        if (customParams != null && customParams.length() > 0) {
                            Iterator<String> sIterator = customParams.keys();
                            while (sIterator.hasNext()) {
                                String key = sIterator.next();
                                String value = customParams.getString(key);
                                params.addValue(key, value);
                            }
                        }
                        HttpPost post = new HttpPost(stsUrlString, params);
                        //添加headers
                        if (customHeaders != null && customHeaders.length() > 0) {
                            Iterator<String> sIterator = customHeaders.keys();
                            while (sIterator.hasNext()) {
                                String key = sIterator.next();
                                String value = customHeaders.getString(key);
                                post.addHeader(key, value);
                            }
                        }
                        // The same timeout option is passed here without the factor of 1000 that
                        // the SDK configuration below applies.
                        post.setTimeout(moduleContext.optInt("timeout", 15));
                        HttpResult result = APICloudHttpClient.instance().doRequest(post);
                        // The reply must be a JSON object carrying AccessKeyId, AccessKeySecret,
                        // SecurityToken and Expiration; getString throws if any key is missing,
                        // which lands in the catch below.
                        JSONObject jsonObjs = new JSONObject(result.data);
                        String ak = jsonObjs.getString("AccessKeyId");
                        String sk = jsonObjs.getString("AccessKeySecret");
                        String securityToken = jsonObjs.getString("SecurityToken");
                        String expiration = jsonObjs.getString("Expiration");
                        token = new OSSFederationToken(ak, sk, securityToken, expiration);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, whether network, parsing or a missing key, makes the
                        // provider return null instead of a token, and the SDK decides what
                        // happens next.
                        token = null;
                    }
                    return token;
                }
            };
        } else if (!"".equals(signUrl)) {
            // Unlike stsUrl, a signing URL without an http or https scheme is rejected instead of
            // being turned into a local path, and init stops without creating a client.
            if (!signUrl.toUpperCase().startsWith("HTTP://") && !signUrl.toUpperCase().startsWith("HTTPS://")) {
                try {
                    // A return sits both inside the try and after the catch, so init stops here
                    // whether or not building the error JSON throws.
                    err.put("msg", "签名URL不合法！");
                    moduleContext.error(null, err, true);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Sign mode needs endpoint and bucketName up front, because a missing endpoint would
            // only show up later when requests are made.
            if ("".equals(endpoint) || "".equals(bucketName)) {
                try {
                    err.put("msg", "缺少必要参数！");
                    moduleContext.error(null, err, true);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            //设置回调签名
            credentialProvider = new OSSCustomSignerCredentialProvider() {
                // The SDK passes each string to sign into signContent; it is posted as form field
                // content alongside the custom params and headers, and the reply body is returned
                // unchanged as the signature.
                @Override
                public String signContent(String content) {
                    String data;
                    try {
                        APICloudHttpClient.createInstance(context());
                        HttpParams params = new HttpParams();
                        if (customParams != null && customParams.length() > 0) {
                            Iterator<String> sIterator = customParams.keys();
                            while (sIterator.hasNext()) {
                                String key = sIterator.next();
                                String value = customParams.getString(key);
                                params.addValue(key, value);
                            }
                        }
                        // The content field is added after the custom params, so the signing
                        // server receives both in one form.
                        params.addValue("content", content);
                        HttpPost post = new HttpPost(signUrl, params);
                        //添加headers
                        if (customHeaders != null && customHeaders.length() > 0) {
                            Iterator<String> sIterator = customHeaders.keys();
                            while (sIterator.hasNext()) {
                                String key = sIterator.next();
                                String value = customHeaders.getString(key);
                                post.addHeader(key, value);
                            }
                        }
                        post.setTimeout(moduleContext.optInt("timeout", 15));
                        HttpResult result = APICloudHttpClient.instance().doRequest(post);
                        // Whatever body the server returns becomes the signature text, with no
                        // parsing or trimming.
                        data = result.data;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any exception the provider returns null as the signature.
                        data = null;
                    }
                    return data;
                }
            };

        } else {
            //检查并设置参数
            if ("".equals(endpoint) || "".equals(bucketName) || "".equals(accessKeyId) || "".equals(accessKeySecret)) {
                // Key-pair mode is the fallback when neither URL is given; all four of endpoint,
                // bucketName, accessKeyId and accessKeySecret have to be non-empty.
                try {
                    err.put("msg", "缺少必要参数！");
                    moduleContext.error(null, err, true);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The key pair read at the start of init is used directly as long-lived credentials.
            credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
        }

        //默认配置
        ClientConfiguration conf = new ClientConfiguration();
        //连接超时,默认15秒
        conf.setConnectionTimeout(moduleContext.optInt("timeout", 15) * 1000);
        //socket超时,默认15秒
        conf.setSocketTimeout(moduleContext.optInt("socketTimeout", 15) * 1000);
        //最大并发请求书,默认5个
        conf.setMaxConcurrentRequest(moduleContext.optInt("concurrent", 5));
        //失败后最大重试次数,默认2次
        conf.setMaxErrorRetry(moduleContext.optInt("retry", 2));
        //实例化
        oss = new OSSClient(context(), endpoint, credentialProvider, conf);
        //返回初始化消息
        final JSONObject ret = new JSONObject();
        // Reached only after oss has been assigned, so a success callback here means the other
        // jsmethods have a client to use.
        try {
            ret.put("msg", "初始化成功！");
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_resumableUpload(final UZModuleContext moduleContext) {
        //断点续传临时路径（缓存记录），方便断点续传
        String recordDirectory = makeRealPath("fs://oss_record");
        // The record directory is created on demand so the first resumable upload does not depend
        // on it already existing.
        File recordDir = new File(recordDirectory);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        // The file option is resolved through makeRealPath before the emptiness and existence
        // checks, so those checks apply to the resolved path.
        String filepath = makeRealPath(moduleContext.optString("file"));
        String name = moduleContext.optString("name");
        // verify is upper-cased so "crc", "Crc" and "CRC" all turn on CRC64 checking below.
        String verify = moduleContext.optString("verify").toUpperCase();
        //空间名
        String bucketName = moduleContext.optString("bucketName");
        // An empty per-call bucket falls back to the bucket chosen in init.
        if("".equals(bucketName)){
            bucketName = this.bucketName;
        }
        // Both the local file and the object name are required; a missing one is reported with
        // code 412.
        if ("".equals(filepath) || "".equals(name)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        //检查文件是否存在
        File sdFile = new File(filepath);
        // A missing local file is reported with code 404 before any network request starts.
        if (!sdFile.exists()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", 404);
                ret.put("msg", "文件不存在！");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(null, ret, true);
            return;
        }
        // 创建断点上传请求
        ResumableUploadRequest request = new ResumableUploadRequest(bucketName, name, filepath,
                recordDirectory);
        // Only "CRC" changes the request; any other verify value, including an empty one, leaves
        // the SDK default in place.
        switch (verify) {
            case "CRC":
                request.setCRC64(OSSRequest.CRC64Config.YES);
                break;

        }
        // 设置进度回调
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            // Progress is the ratio formatted as a percentage with two decimals, so 512 of 2048
            // bytes is sent as "25.00%"; false keeps the script callback open for more events.
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "progress");
                    ret.put("progress", new DecimalFormat("0.00%").format((double) currentSize / totalSize));
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The upload runs asynchronously and the method returns right away; every later report
        // comes from the SDK callbacks.
        oss.asyncResumableUpload(request,
                new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("oper", "complete");
                            // The completion event carries only the OSS request id.
                            ret.put("requestId", result.getRequestId());
                            moduleContext.success(ret, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientException,
                                          ServiceException serviceException) {
                        // 请求异常
                        String err = "Error:";
                        // Client and service errors are appended to one message, so a server-side
                        // failure alone reads "Error:ServiceException:" followed by the SDK
                        // message.
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                            err += "clientException:" + clientException.getMessage();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            err += "ServiceException:" + serviceException.getMessage();
                        }
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("code", 500);
                            ret.put("msg", err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every SDK failure is reported with code 500; the message text is the
                        // only way to tell client errors from service errors.
                        moduleContext.error(null, ret, true);
                    }
                });
    }

    //同步方式上传文件
    public ModuleResult jsmethod_uploadSync(final UZModuleContext moduleContext) {
        // Uploads on the calling thread and returns a ModuleResult directly instead of using
        // callbacks. Here code is a boolean, true on success and false on any failure, unlike the
        // numeric codes the asynchronous methods use. The bucket falls back to the one from init,
        // and verify "CRC" turns on CRC64 checking as in upload.
        JSONObject ret = new JSONObject();
        String filepath = makeRealPath(moduleContext.optString("file"));
        String name = moduleContext.optString("name");
        String verify = moduleContext.optString("verify").toUpperCase();
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        if ("".equals(filepath) || "".equals(name)) {
            try {
                // Parameter errors give code false with a message instead of 412.
                ret.put("code", false);
                ret.put("msg", "参数设置不正确！");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each early exit wraps the same ret object, so the script always gets a JSON result
            // instead of an exception.
            return new ModuleResult(ret);
        }
        //检查文件是否存在
        File sdFile = new File(filepath);
        if (!sdFile.exists()) {

            try {
                ret.put("code", false);
                ret.put("msg", "文件不存在！");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ModuleResult(ret);
        }
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, name, filepath);
        switch (verify) {
            case "CRC":
                put.setCRC64(OSSRequest.CRC64Config.YES);
                break;
        }
        try {
            // putObject blocks until the upload finishes or throws, which is why this method
            // returns only after the transfer.
            PutObjectResult result = oss.putObject(put);
            try {
                ret.put("code", true);
                ret.put("requestId", result.getRequestId());
                // The ETag comes back with surrounding double quotes; replace removes them, so
                // "\"9A0E\"" becomes "9A0E".
                ret.put("ETag", result.getETag().replace("\"", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ClientException e) {
            // 本地异常如网络异常等
            try {
                ret.put("code", false);
                // A client-side failure adds only the exception message, with no server fields.
                ret.put("msg", "异常：" + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (ServiceException e) {
            // 服务异常
            try {
                // A service failure adds the server error code and request id next to the raw
                // server message, so the script can match it to server-side logs.
                ret.put("code", false);
                ret.put("serverErrorCode", e.getErrorCode());
                ret.put("msg", "异常：" + e.getRawMessage());
                ret.put("requestId", e.getRequestId());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        // Success and both failure paths share this single return, and the code field tells them
        // apart.
        return new ModuleResult(ret);
    }

    //创建文件夹
    public void jsmethod_createFolder(final UZModuleContext moduleContext) {
        // Makes a folder as a zero-length object whose key ends in a slash, in the per-call bucket
        // or the init default. The upload is asynchronous, and only the final result is reported.
        String name = moduleContext.optString("name");
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // Only the folder name is required; the bucket has a fallback.
        if ("".equals(name)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        //格式化文件夹名称
        if (!name.endsWith("/")) {
            // A trailing slash is appended when missing, so "photos" and "photos/" create the same
            // key "photos/", the form listObjects flags as a directory.
            name += "/";
        }
        //创建空字节
        byte[] buffer = new byte[0];
        // An empty byte array gives the folder marker zero content.
        PutObjectRequest put = new PutObjectRequest(bucketName, name, buffer);
        // Success is reported with only oper "success", with no request id or ETag.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });
    }

    /**
     * Renames within one bucket by copying name to newName and then deleting name. The two steps
     * are separate requests: a failed copy leaves the source untouched, and a failed delete leaves
     * both objects in place, so the rename is not atomic.
     */
    public void jsmethod_rename(final UZModuleContext moduleContext) {
        // The names are final because the nested anonymous callbacks read them after this method
        // has returned.
        final String name = moduleContext.optString("name");
        final String newName = moduleContext.optString("newName");
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }
        // A final copy of the bucket is needed because bucketName is reassigned above and the
        // delete callback has to capture it.
        final String finalBucketName = bucketName;
        // Both the old and the new key are required; an empty one is reported with code 412.
        if ("".equals(name) || "".equals(newName)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        //复制源文件为新名称，成功后删除源文件
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, name, bucketName, newName);

        // Source and destination use the same bucket, so this call cannot move an object between
        // buckets.
        oss.asyncCopyObject(copyObjectRequest, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
                //删除源文件
                DeleteObjectRequest delete = new DeleteObjectRequest(finalBucketName, name);
                // The delete is started only from the copy's success callback, so the source is
                // removed only after the new key exists.
                oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        // 请求成功
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("oper", "success");
                            // Success is reported only after the delete finishes, so the script
                            // sees one result for the whole rename.
                            moduleContext.success(ret, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            String err = "ClientException:" + clientException.getMessage();
                            // Each non-null exception produces its own error report with code 500,
                            // prefixed by its kind.
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("code", 500);
                                ret.put("msg", err);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(null, ret, true);
                        }
                        if (serviceException != null) {
                            // 服务异常
                            String err = "ServiceException:" + serviceException.getMessage();
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("code", 500);
                                ret.put("msg", err);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(null, ret, true);
                        }
                    }
                });
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // A copy failure is reported the same way, and the delete is never attempted.
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String err = "ClientException:" + clientException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                    String err = "ServiceException:" + serviceException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        });
    }

    //异步上传文件
    public void jsmethod_upload(final UZModuleContext moduleContext) {
        // Uploads a local file asynchronously with a single put request, sending percentage
        // progress events and then a completion event with request id and ETag. The path, name,
        // bucket and verify handling match resumableUpload, but nothing is recorded locally, so an
        // interrupted upload starts over.
        String filepath = makeRealPath(moduleContext.optString("file"));
        String name = moduleContext.optString("name");
        String verify = moduleContext.optString("verify").toUpperCase();
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // The resolved path and the object name are both required; a missing one is reported with
        // code 412.
        if ("".equals(filepath) || "".equals(name)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        //检查文件是否存在
        File sdFile = new File(filepath);
        // The file is checked before the request is built, and a missing one is reported with code
        // 404.
        if (!sdFile.exists()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", 404);
                ret.put("msg", "文件不存在！");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(null, ret, true);
            return;
        }
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, name, filepath);
        // Only verify "CRC" (in any case, since it was upper-cased) turns on CRC64 checking.
        switch (verify) {
            case "CRC":
                put.setCRC64(OSSRequest.CRC64Config.YES);
                break;
        }
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            // Progress is reported as a two-decimal percentage of bytes sent, for example 3 of 4
            // bytes as "75.00%".
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "progress");
                    ret.put("progress", new DecimalFormat("0.00%").format((double) currentSize / totalSize));
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // asyncPutObject returns at once; the callbacks below send the completion or failure event
        // later.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "complete");
                    ret.put("requestId", result.getRequestId());
                    // Quotes are stripped from the ETag the same way as in uploadSync.
                    ret.put("ETag", result.getETag().replace("\"", ""));
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });

    }

    //下载文件
    public void jsmethod_getObject(final UZModuleContext moduleContext) {
        // Downloads an object into a local file, reporting percentage progress per chunk and then
        // a completion event with path and metadata. process, when set, is sent as the
        // x-oss-process parameter, so the bytes saved may be a processed version of the object
        // instead of the stored original.
        String objectKey = moduleContext.optString("objectKey");
        final String saveAs = moduleContext.optString("saveAs");
        //图片处理参数
        String process = moduleContext.optString("process");
        String verify = moduleContext.optString("verify").toUpperCase();
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // The saveAs check uses the raw option, before path resolution.
        if ("".equals(objectKey) || "".equals(saveAs)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // The local target is resolved once here, and the callback writes to this resolved path.
        final String realPath = makeRealPath(saveAs);

        // 构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        // CRC64 checking is turned on only for verify "CRC".
        switch (verify) {
            case "CRC":
                get.setCRC64(OSSRequest.CRC64Config.YES);
                break;
        }
        if (!"".equals(process)) {
            get.setxOssProcess(process);
        }
        // The body is read and written inside onSuccess, so the file is written on the thread that
        // runs the SDK callback.
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // The content length is the denominator for progress and is also reported in the
                // completion event.
                long total = result.getContentLength();
                long downloaded = 0;
                InputStream inputStream = result.getObjectContent();
                // The body is copied in 2048-byte chunks, and each chunk triggers one progress
                // event.
                byte[] buffer = new byte[2048];
                int len;
                File file;
                FileOutputStream fop = null;
                try {
                    file = new File(realPath);
                    // The file is created when missing; FileOutputStream then truncates it, so an
                    // existing file is overwritten instead of appended to.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // One JSON object is reused for every progress event; put replaces the same
                    // two keys each time.
                    JSONObject ret = new JSONObject();
                    fop = new FileOutputStream(file);
                    while ((len = inputStream.read(buffer)) != -1) {

                        fop.write(buffer, 0, len);
                        downloaded += len;

                        ret.put("oper", "progress");
                        // downloaded / total gives the percentage, so 4096 of 10240 bytes is sent
                        // as "40.00%".
                        ret.put("progress", new DecimalFormat("0.00%").format((double) downloaded / total));
                        moduleContext.success(ret, false);
                    }

                    // The stream is closed before the completion event so the file is fully
                    // written when the script sees it; the later safeClose in finally repeats the
                    // close.
                    fop.close();
                    JSONObject ret2 = new JSONObject();
                    ret2.put("oper", "complete");
                    ret2.put("path", realPath);
                    ret2.put("contentLength", total);
                    ret2.put("contentType", result.getMetadata().getContentType());
                    ret2.put("ETag", result.getMetadata().getETag().replace("\"", ""));
                    // The last-modified time is formatted with this thread's yyyy/MM/dd HH:mm:ss
                    // formatter.
                    ret2.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));

                    // true closes the script callback after the completion event.
                    moduleContext.success(ret2, true);


                } catch (IOException e) {
                    // A read or write failure is reported with code 500 and the I/O exception
                    // message.
                    e.printStackTrace();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                } catch (JSONException e) {
                    // A JSON failure here is only printed, and no event is sent to the script.
                    e.printStackTrace();
                } finally {
                    // Both streams are closed in finally; fop is still null if the failure
                    // happened before it was opened.
                    IOUtils.safeClose(inputStream);
                    IOUtils.safeClose(fop);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });
    }

    //获取文件信息
    public void jsmethod_getHead(final UZModuleContext moduleContext) {
        // Fetches object metadata without the body and reports content length, type, ETag and
        // formatted last-modified time. The bucket falls back to the init default, and only
        // objectKey is required.
        String objectKey = moduleContext.optString("objectKey");
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }


        if ("".equals(objectKey)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // A HEAD request reads metadata only, so the object content is never transferred.
        HeadObjectRequest head = new HeadObjectRequest(bucketName, objectKey);
        oss.asyncHeadObject(head, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
            @Override
            public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("contentLength", result.getMetadata().getContentLength());
                    ret.put("contentType", result.getMetadata().getContentType());
                    // The ETag is unquoted the same way as for uploads, so results from upload and
                    // getHead can be compared directly.
                    ret.put("ETag", result.getMetadata().getETag().replace("\"", ""));
                    ret.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 异常处理
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });

    }

    //验证是否存在
    public void jsmethod_exist(final UZModuleContext moduleContext) {
        // Checks for an object with a blocking doesObjectExist call on the calling thread, then
        // reports the answer through a callback instead of a return value. A missing object is a
        // success with exist false, not an error.
        String objectKey = moduleContext.optString("objectKey");
        String bucketName = moduleContext.optString("bucketName");

        // The key is checked before the bucket fallback; the order does not change the outcome.
        if ("".equals(objectKey)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }
        JSONObject ret;
        try {
            // true and false give the same event shape, differing only in the exist flag.
            if (oss.doesObjectExist(bucketName, objectKey)) {
                ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("exist", true);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("exist", false);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientException e) {
            // Client failures such as network errors are reported with code 500 and the exception
            // message.
            String err = "ClientException:" + e.getMessage();
            ret = new JSONObject();
            try {
                ret.put("code", 500);
                ret.put("msg", err);
            } catch (JSONException ej) {
                ej.printStackTrace();
            }
            moduleContext.error(null, ret, true);
        } catch (ServiceException e) {
            // Service failures use the raw server message, unlike the asynchronous methods, which
            // use getMessage.
            String err = "ServiceException:" + e.getRawMessage();
            ret = new JSONObject();
            try {
                ret.put("code", 500);
                ret.put("msg", err);
            } catch (JSONException ej) {
                ej.printStackTrace();
            }
            moduleContext.error(null, ret, true);
        }


    }

    //删除文件
    public void jsmethod_delete(final UZModuleContext moduleContext) {
        // Deletes one object asynchronously from the per-call bucket or the init default, and
        // reports deleted true on success.
        String objectKey = moduleContext.optString("objectKey");
        String bucketName = moduleContext.optString("bucketName");

        // Only the key is required; it is checked before the bucket fallback.
        if ("".equals(objectKey)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }
        DeleteObjectRequest delete = new DeleteObjectRequest(bucketName, objectKey);
        // The call returns at once, and the result arrives in onSuccess or onFailure.
        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                // 请求成功
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("deleted", true);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String err = "ClientException:" + clientException.getMessage();
                    // Each non-null exception produces its own error report with code 500,
                    // prefixed by its kind.
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                    String err = "ServiceException:" + serviceException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        });

    }

    //列出文件
    public void jsmethod_listObjects(final UZModuleContext moduleContext) {
        // Lists one page of objects. Common prefixes are returned first as directories, then
        // object summaries; the marker in the result can be passed back as marker to get the next
        // page.
        String prefix = moduleContext.optString("prefix");
        // A missing or non-positive maxKeys falls back to defaultMaxKeys below.
        int optMaxKeys = moduleContext.optInt("maxKeys");
        String bucketName = moduleContext.optString("bucketName");
        String marker = moduleContext.optString("marker");
        String delimiter = moduleContext.optString("delimiter");
        boolean current = moduleContext.optBoolean("current", false);
        // current set to true forces "/" as the delimiter, overriding any delimiter option, so
        // only the level right under prefix is listed: with prefix "a/", "a/b/c.txt" shows up only
        // as the common prefix "a/b/".
        if(current) {
            delimiter = "/";
        }
        // Page size used when maxKeys is not positive, for example maxKeys 0 gives 100.
        final int defaultMaxKeys = 100;
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }
        ListObjectsRequest listObjects = new ListObjectsRequest(bucketName);
        // An empty marker starts the listing from the beginning.
        if (!"".equals(marker)) {
            // Set the starting position of the return list.
            listObjects.setMarker(marker);
        }
        // An empty prefix lists the whole bucket, subject to the page size.
        if (!"".equals(prefix)) {
            // If the object name is prefix-addressed, set the object name prefix for the querying results. Set it to /a if you are querying objects that start with a.
            listObjects.setPrefix(prefix);
        }
        // The delimiter is applied only when non-empty, so without current or delimiter the
        // listing is flat.
        if (!"".equals(delimiter)) {
            // If the object names contain a delimiter, set it to return objects the object names of which contain the delimiter from the prefix to the first delimiter.
            listObjects.setDelimiter(delimiter);
        }
        // Only positive values are accepted, so maxKeys -5 also gives a page of 100.
        if (optMaxKeys > 0) {
            //设置最大读取数量
            listObjects.setMaxKeys(optMaxKeys);
        } else {
            listObjects.setMaxKeys(defaultMaxKeys);
        }

        oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {

                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    Collection<JSONObject> objs = new ArrayList<>();
                    // Common prefixes appear only when a delimiter is set, and they are entries
                    // with key and isDir only, with no size or ETag.
                    for (String commonPrefix : result.getCommonPrefixes()) {
                        //获取子目录列表
                        JSONObject f = new JSONObject();
                        f.put("key", commonPrefix);
                        f.put("isDir", true);
                        objs.add(f);
                    }
                    for (int i = 0; i < result.getObjectSummaries().size(); i++) {
                        JSONObject k = new JSONObject();
                        String key = result.getObjectSummaries().get(i).getKey();
                        k.put("key", key);
                        // Keys ending in "/", such as the markers createFolder writes, are flagged
                        // as directories even though they are real objects with metadata.
                        if (key.endsWith("/")) {
                            k.put("isDir", true);
                        } else {
                            k.put("isDir", false);
                        }
                        k.put("size", result.getObjectSummaries().get(i).getSize());
                        // status carries the object type string reported by the summary.
                        k.put("status", result.getObjectSummaries().get(i).getType());
                        k.put("ETag", result.getObjectSummaries().get(i).getETag().replace("\"", ""));
                        k.put("lastModified", dateFormat.get().format(result.getObjectSummaries().get(i).getLastModified()));
                        objs.add(k);
                    }
                    ret.put("objects", new JSONArray(objs));
                    // length counts prefix entries and object entries together, so 2 prefixes and
                    // 3 objects give 5.
                    ret.put("length", objs.size());
                    // The next marker is reported as-is for paging; the script passes it back as
                    // marker to continue.
                    ret.put("marker", result.getNextMarker());
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                // 异常处理
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String err = "ClientException:" + clientException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                    String err = "ServiceException:" + serviceException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        });
    }

    //复制文件
    public void jsmethod_copy(final UZModuleContext moduleContext) {
        // Copies an object, possibly to another bucket or key, filling in missing targets from the
        // source. With only objectKey "x.jpg" and toBucketName "b2" given, it copies from the init
        // bucket to b2/x.jpg.
        String bucketName = moduleContext.optString("bucketName");
        String objectKey = moduleContext.optString("objectKey");
        String toBucketName = moduleContext.optString("toBucketName");
        String toObjectKey = moduleContext.optString("toObjectKey");

        // Only the source key is required; the bucket and both targets have fallbacks.
        if ("".equals(objectKey)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // The destination bucket defaults to the resolved source bucket, so the fallback order
        // matters: the source falls back to the init bucket first.
        if ("".equals(toBucketName)) {
            toBucketName = bucketName;
        }
        // The destination key defaults to the source key, so leaving both targets empty points the
        // copy back at the source object itself.
        if ("".equals(toObjectKey)) {
            toObjectKey = objectKey;
        }

        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, objectKey, toBucketName, toObjectKey);

        // The copy runs on the server, so no object data passes through this device.
        oss.asyncCopyObject(copyObjectRequest, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("result", true);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String err = "ClientException:" + clientException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                    String err = "ServiceException:" + serviceException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }

            }
        });
    }

    //创建空间
    public void jsmethod_createBucket(final UZModuleContext moduleContext) {
        // Creates a bucket whose access level comes from acl. The name comes only from the
        // bucketName option, with no fallback to the init default, so it is required.
        String bucketName = moduleContext.optString("bucketName");
        String location = moduleContext.optString("location");
        // acl is lower-cased before matching, so "Public-Read" selects PublicRead.
        String acl = moduleContext.optString("acl").toLowerCase();
        if("".equals(location)) {

        }

        if ("".equals(bucketName)) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", 412);
                err.put("msg", "参数设置不正确！");
                moduleContext.error(null, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
        // Only public-read-write and public-read are recognised; every other value, including an
        // empty one, gives a private bucket.
        switch (acl) {
            case "public-read-write":
                createBucketRequest.setBucketACL(CannedAccessControlList.PublicReadWrite);
                break;
            case "public-read":
                createBucketRequest.setBucketACL(CannedAccessControlList.PublicRead);
                break;
            default:
                createBucketRequest.setBucketACL(CannedAccessControlList.Private);
                break;
        }
        // The create call is asynchronous, and its success event carries result true.
        oss.asyncCreateBucket(createBucketRequest, new OSSCompletedCallback<CreateBucketRequest, CreateBucketResult>() {
            @Override
            public void onSuccess(CreateBucketRequest request, CreateBucketResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("oper", "success");
                    ret.put("result", true);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CreateBucketRequest request, ClientException clientException, ServiceException serviceException) {
                // Each non-null exception produces its own error report with code 500, prefixed by
                // its kind.
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String err = "ClientException:" + clientException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                    String err = "ServiceException:" + serviceException.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        });
    }


    /**
     * Builds a presigned GET URL for an object, valid for expired (default 3600) as the expiration
     * passed to the request. process, when set, is signed into the URL, so the link returns the
     * processed output. The URL is built on a new thread and sent through the callback.
     */
    public void jsmethod_url(final UZModuleContext moduleContext) {

        String objectKey = moduleContext.optString("objectKey");
        final long time = moduleContext.optLong("expired", 3600);
        //图片处理参数
        final String process = moduleContext.optString("process");
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // The request is final because the worker thread below reads it after this method returns.
        final GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, objectKey ,time,HttpMethod.GET);
        if (!"".equals(process)) {
            req.setProcess(process);
        }
        // Signing runs on its own thread, which ends after a single success or error report.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // presignConstrainedObjectURL can throw ClientException, which is turned into
                    // a code 500 error below.
                    String signedUrl = oss.presignConstrainedObjectURL(req);

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("url", signedUrl);
                        moduleContext.success(ret, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch(ClientException e){
                    String err = "ClientException:" + e.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException ej) {
                        ej.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        }).start();

    }

    /**
     * Builds a presigned GET URL with the process "imm/previewdoc" for document preview, using the
     * same thread and reporting pattern as url. copy equal to 1 changes the process to
     * "imm/previewdoc,copy_1"; any other value leaves it unchanged.
     */
    public void jsmethod_previewDoc(final UZModuleContext moduleContext) {

        String objectKey = moduleContext.optString("objectKey");
        int copy = moduleContext.optInt("copy", 0);
        long time = moduleContext.optLong("expired", 3600);
        String process = "imm/previewdoc";
        // Only the exact value 1 adds the copy_1 suffix; 0 and 2 both give the plain process.
        if(copy == 1) {
            process += ",copy_1";
        }
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        // The expiration defaults to 3600 as in url, and the process is always set here, unlike
        // url where it is optional.
        final GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, objectKey ,time,HttpMethod.GET);
        req.setProcess(process);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String signedUrl = oss.presignConstrainedObjectURL(req);

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("url", signedUrl);
                        moduleContext.success(ret, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch(ClientException e){
                    String err = "ClientException:" + e.getMessage();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", err);
                    } catch (JSONException ej) {
                        ej.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                }
            }
        }).start();
    }

    /**
     * Runs a GET with x-oss-process "imm/detectface" and treats the reply body as JSON, returning
     * it under result. The whole body is buffered in memory before parsing, so the result is only
     * sent once the reply has been fully read.
     */
    public void jsmethod_detectFace(final UZModuleContext moduleContext) {

        String objectKey = moduleContext.optString("objectKey");

        String process = "imm/detectface";
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        // The process parameter makes OSS return the processing result instead of the stored
        // object bytes.
        get.setxOssProcess(process);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream inputStream = result.getObjectContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is read in 4096-byte chunks into a growing in-memory buffer.
                byte[] b = new byte[4096];
                int n;
                try {
                    while ((n = inputStream.read(b)) != -1) {
                        out.write(b, 0, n);
                    }
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("oper", "complete");
                        // The buffered bytes are decoded as UTF-8 and must form a JSON object;
                        // anything else throws and is reported below.
                        ret.put("result", new JSONObject(out.toString("UTF-8")));
                        moduleContext.success(ret, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("code", 500);
                            ret.put("msg", e.getMessage());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        moduleContext.error(null, ret, true);
                    }

                } catch (IOException e) {
                    // A read failure is reported separately from parse failures, but with the same
                    // code 500.
                    e.printStackTrace();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                } finally {
                    // Only the network stream needs closing; the byte buffer holds no system
                    // resource.
                    IOUtils.safeClose(inputStream);
                }

            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });
    }

    /**
     * Same flow as detectFace but with the process "imm/tagimage": the reply is buffered, parsed
     * as a UTF-8 JSON object, and returned under result with oper "complete".
     */
    public void jsmethod_tagImage(final UZModuleContext moduleContext) {

        String objectKey = moduleContext.optString("objectKey");
        String process = "imm/tagimage";
        String bucketName = moduleContext.optString("bucketName");
        if ("".equals(bucketName)) {
            bucketName = this.bucketName;
        }

        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        // Without this process parameter the GET would return the image bytes, which would not
        // parse as JSON.
        get.setxOssProcess(process);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream inputStream = result.getObjectContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                try {
                    while ((n = inputStream.read(b)) != -1) {
                        out.write(b, 0, n);
                    }
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("oper", "complete");
                        // A reply that is not a JSON object, such as a JSON array, makes the
                        // JSONObject constructor throw and is reported as code 500.
                        ret.put("result", new JSONObject(out.toString("UTF-8")));
                        moduleContext.success(ret, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("code", 500);
                            ret.put("msg", e.getMessage());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        moduleContext.error(null, ret, true);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", 500);
                        ret.put("msg", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    moduleContext.error(null, ret, true);
                } finally {
                    // The network stream is closed whether reading, parsing or reporting succeeded
                    // or failed.
                    IOUtils.safeClose(inputStream);
                }

            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String err = "Error:";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    err += "clientException:" + clientException.getMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    err += "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", 500);
                    ret.put("msg", err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(null, ret, true);
            }
        });
    }


}
