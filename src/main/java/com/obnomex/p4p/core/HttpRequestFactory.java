/*
 * Builds and runs HTTP requests on OkHttp. A caller gets a RequestBuilder from newGet, newPost or
 * their authenticated variants, adds headers, form fields, a body or an upload file, then build2
 * turns it into an HttpRequest bound to one OkHttpClient and one ResponseProcessor. Running that
 * request, synchronously with execute2 or through the client's dispatcher with executeAsync, wraps
 * the response or failure in an HttpResult and passes it to the processor, which reads the body as
 * a string, a JSON stream or a file. Clients are built lazily: one default client, plus one cached
 * client per username and password pair with basic authentication.
 */
package com.obnomex.p4p.core;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import network.HttpClientConfigurer;

public class HttpRequestFactory {
    /**
     * Pluggable step that consumes the response body; it gets the wrapped result and returns the
     * result to store, which may be the same object.
     */
    public interface ResponseProcessor {
        HttpResult processResponse(HttpResult httpResult);
    }

    public static class StringResponseHandler implements ResponseProcessor {
        @Override
        public HttpResult processResponse(HttpResult r) {
            try {
                // Reads the whole body into memory; a read failure is kept as processingError, so
                // isSuccessful stays true while isOk turns false.
                String body = r.response.body().string();
                r.body = body;
            } catch (Throwable tr) {
                r.setProcessingError(tr);
            }
            return r;
        }
    }

    /**
     * Exactly one of response and error is set by the constructors; processingError is added later
     * only by a processor.
     */
    public static class HttpResult {
        // error is set when the request itself failed, processingError when the response could not be processed
        protected Response response;
        protected String body;

        protected Throwable error, processingError;

        protected HttpResult(HttpRequest request, Response r) {
            response = r;
            body = null;
            error = null;
            processingError = null;
        }

        protected HttpResult(HttpRequest request, Throwable th) {
            response = null;
            body = null;
            error = th;
            processingError = null;
        }

        public int getCode() {
            // Gives -1 when no response arrived, for example after a connection failure.
            return (response == null)? -1 : response.code();
        }

        public boolean isSuccessful() {
            // True for any HTTP status, including 404 or 500, as long as a response arrived.
            return response != null && error == null;
        }

        public boolean isOk() {
            // response processed without stream errors
            return response != null && error == null && processingError == null;
        }

        public String getBody() {
            return body;
        }

        public Throwable getError() {
            // A transport error takes precedence over a processing error when both exist.
            return error != null ? error : processingError;
        }

        public Headers getHeaders() {
            return response == null ? null : response.headers();
        }

        public void setProcessingError(Throwable e) {
            this.processingError = e;
        }
    }

    /**
     * One request bound to its client and processor; result holds the last outcome and inProgress
     * guards against overlapping synchronous runs.
     */
    public static class HttpRequest {
        protected Request request;
        protected HttpResult result;
        protected ResponseProcessor responseProcessor;
        protected AtomicBoolean inProgress;
        protected OkHttpClient client;

        protected HttpRequest() {
            inProgress = new AtomicBoolean(false);
        }


        /**
         * Returns at once; when the call ends, result is set and an "P4PHttp_asyncReqDone" event
         * carrying this request is posted, so listeners read the outcome through getResult. The
         * callback runs on OkHttp's own threads.
         */
        public void executeAsync() {
            final Call c = client.newCall(request);
            c.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    result = new HttpResult(HttpRequest.this, e);
                    inProgress.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", HttpRequest.this);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        HttpResult r = new HttpResult(HttpRequest.this, response);
                        // An exception thrown by the processor replaces the result with one that
                        // holds that exception as its transport error.
                        result = responseProcessor.processResponse(r);
                    } catch (Throwable th) {
                        result = new HttpResult(HttpRequest.this, th);
                    }
                    inProgress.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", HttpRequest.this);
                }
            });
        }

        public HttpResult execute2() {
            // A second concurrent call returns null and does not wait, so callers must treat null
            // as "busy", not as a failure.
            if (inProgress.getAndSet(true)) {
                return null; // already in progress
            }

            inProgress.set(true);

            try {
                Call c = client.newCall(request);
                Response rr = c.execute();
                HttpResult r = new HttpResult(HttpRequest.this, rr);

                // The processor's return value becomes the stored and returned result.
                result = responseProcessor.processResponse(r);

            } catch (Throwable t) {
                // Any failure, including one thrown by the processor, becomes a result whose
                // response is null and getCode is -1.
                result = new HttpResult(HttpRequest.this, t);
                inProgress.set(false);
                return result;
            }
            inProgress.set(false);
            return result;
        }

        public HttpResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "mResponseProcessor=" + (responseProcessor == null ? "null" : responseProcessor) +
                    ", mIsInProgress=" + inProgress +
                    ", mLastResponse=" + (result == null ? "null" : result) +
                    ", mOkRequest=" + (request == null ? "null" : request) +
                    '}';
        }
    }

    /**
     * Base for processors that parse the body themselves; it records the communication state and
     * the HTTP code for the caller to query after processing.
     */
    public static abstract class BaseResponseHandler implements ResponseProcessor {

        protected boolean mCommOk;
        protected int mHttpCode;
        protected boolean mReady = false;
        protected Throwable mThrownError;

        public BaseResponseHandler () {

        }

        public int getHttpCode() {
            return mHttpCode;
        }

        protected JSONArray getResponseAsJSONArray(HttpResult r) throws Exception {
            // Marked ready even when the request failed and null is returned, so ready() only
            // means that parsing was attempted.
            mReady = true;
            String response = getResponseAsString(r);
            if (response == null) return null;
            return new JSONArray(response.trim());
        }

        protected JSONObject getResponseAsJSONObject(HttpResult r) throws Exception {
            mReady = true;
            String response = getResponseAsString(r);
            if (response == null) return null;
            response = response.trim();
            JSONObject response2;
            // An array response yields its first element; an empty array "[]" yields null, and an
            // object response is parsed as it is.
            if (response.startsWith("[")) { // array response: use its first object
                JSONArray ja = new JSONArray(response);
                if (ja.length() > 0) {
                    response2= ja.getJSONObject(0);
                } else {
                    response2 = null;
                }
            } else {
                response2 = new JSONObject(response);
            }
            return response2;
        }

        protected String getResponseAsString(HttpResult r) throws IOException {
            // Reads the body only for a result with no transport or processing error; the body can
            // be read once only.
            if (r.isOk()) {
                mHttpCode = r.getCode();
                mCommOk = true;
                return r.response.body().string();
            } else {
                mCommOk = false;
                // Only the transport error is kept here; mHttpCode keeps whatever it held before.
                mThrownError = r.error;
                return null;
            }
        }

        public Throwable getThrownError() {
            return mThrownError;
        }

        public boolean httpOk() {
            // Requires exactly 200, so a 201 or 204 counts as not OK.
            return mCommOk && mHttpCode == 200;
        }

        public boolean ready() {
            return mReady;
        }
    }

    /**
     * Subclasses read the body as a UTF-8 JSON token stream instead of loading it whole, which
     * suits large responses.
     */
    public static abstract class JsonStreamHandler implements ResponseProcessor {
        protected final String mStreamEncoding;

        public JsonStreamHandler() {
            mStreamEncoding = "utf-8";
        }

        public abstract void processJson(JsonReader json) throws IOException;

        @Override
        public final HttpResult processResponse(HttpResult r) {
            try {
                long length = r.response.body().contentLength();


                // A 32 KB buffer sits between the network stream and the reader.
                InputStream in = new BufferedInputStream(r.response.body().byteStream(), 1024 * 32);
                InputStreamReader i = new InputStreamReader(in, mStreamEncoding);
                JsonReader reader = new JsonReader(i);

                processJson(reader);
                reader.close();

            } catch (Throwable tr) {
                // Parse errors thrown by processJson end up as the result's processingError.
                r.setProcessingError(tr);
            } finally {
                // The body is closed in every case, even if processJson fails part way.
                r.response.body().close();
            }
            return r;
        }
    }

    /**
     * Streams the response body into targetFile, replacing any existing file.
     */
    public static class FileDownloadHandler implements ResponseProcessor {
        protected File targetFile;

        public FileDownloadHandler(File f) {
            this.targetFile = f;
        }

        @Override
        public HttpResult processResponse(HttpResult r) {
            FileOutputStream out = null;
            try {
                InputStream b = r.response.body().byteStream();
                byte[] buffer = new byte[100 * 1024];
                // Any existing file is removed before writing; if the download then fails, the
                // partly written file stays on disk.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                out = new FileOutputStream(targetFile);
                // Copies in chunks of up to 100 KB until a negative count signals the end of the
                // stream.
                int len = b.read(buffer, 0, buffer.length);
                while (len >= 0) {
                    out.write(buffer, 0, len);
                    // A short chunk suggests the data is arriving slowly, so the loop pauses 5 ms
                    // before the next read.
                    if (len < buffer.length) {
                        try {
                            Thread.sleep(5l);
                        } catch (Exception tr) {
                        }
                    }
                    len = FileUtils.read(b, buffer);
                }
                b.close();
                out.flush();
                out.close();
            } catch (Throwable tr) {
                r.setProcessingError(tr);
            } finally {
                // Closing the stream here also runs after a failure; the second close of out is
                // ignored when it throws.
                r.response.body().close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            return r;
        }
    }

    public enum HttpMethod {
        GET, POST, PUT, HEAD;
    }

    /**
     * Collects the parts of a request; nothing is sent until build2 or execute3.
     */
    public static class RequestBuilder {
        protected HttpMethod method;
        protected RequestBody requestBody;
        protected OkHttpClient client;
        protected Request.Builder requestBuilder;
        protected Map<String, String> headers;
        protected Map<String, String> extraHeaders = new HashMap<>();
        protected Map<String, String> queryParams = new HashMap<>();
        /**
         * Form fields are sent only with POST; on the same key a query parameter overrides a form
         * field.
         */
        protected Map<String, String> formParams = new HashMap<>();

        protected File uploadFile;
        protected String uploadFieldName;


        protected ResponseProcessor responseProcessor;
        protected HttpRequest request;

        /**
         * For POST the URL's query parameters are copied here so they can go into the body,
         * because newPost drops the query from the URL.
         */
        protected RequestBuilder(Uri uri, HttpMethod method, Request.Builder okRequestBuilder, OkHttpClient client) {
            this.method = method;
            this.requestBuilder = okRequestBuilder;
            this.client = client;
            // processing params
            if (method == HttpMethod.POST) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (String key : uri.getQueryParameterNames()) {
                        String value = uri.getQueryParameter(key);
                        queryParams.put(key, value);
                    }
                } else {
                    // Older platforms lack getQueryParameterNames, so the query is split by hand;
                    // only pairs with exactly one "=" are kept, for example "a=1&b&c=x=y" keeps
                    // just a=1.
                    String encoded = uri.getQuery();
                    if (encoded != null) {
                        String[] params = encoded.split("&");
                        for (int i = 0; i < params.length; i++) {
                            String[] kvs = params[i].split("=");
                            if (kvs.length == 2) {
                                queryParams.put(kvs[0], kvs[1]);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Later calls with the same name overwrite earlier ones; these headers are applied after
         * the headers map.
         */
        public RequestBuilder addHeader(String name, String value) {
            extraHeaders.put(name, value);
            return this;
        }

        /**
         * Each call creates a new HttpRequest and reuses the same OkHttp builder, so headers and
         * body set earlier stay on that builder.
         */
        public HttpRequest build2() {
            request = new HttpRequest();
            request.client = client;
            String userAgent = App.getInstance().getSubscriptionPolicy().getHeaderValue();
            // Set first so that the headers map set through headers() can replace it.
            requestBuilder.header("User-Agent", userAgent);


            // headers
            if (headers != null) {
                requestBuilder.headers(Headers.of(headers));
            }
            if (extraHeaders != null) {
                // header() replaces any earlier value of the same name, so extra headers win over
                // both User-Agent and the headers map.
                for (String key : extraHeaders.keySet()) {
                    String value = extraHeaders.get(key);
                    requestBuilder.header(key, value);
                }
            }


            // method
            if (method != HttpMethod.GET) {

                if (method == HttpMethod.HEAD) {
                    requestBuilder.head();
                }

                if (method == HttpMethod.POST) {
                    // Starts from the form fields and then overlays the query parameters, so a key
                    // present in both takes the query value.
                    HashMap<String, String> params2 = new HashMap<>(formParams);
                    for (Map.Entry<String, String> e : queryParams.entrySet()) {
                        params2.put(e.getKey(), e.getValue());
                    }

                    // With no body and no file the fields go as a URL-encoded form, which may be
                    // empty.
                    if (requestBody == null && uploadFile == null) {
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        Set<Map.Entry<String, String>> entrySet = params2.entrySet();
                        for (Map.Entry<String, String> e : entrySet) {
                            formBuilder.add(e.getKey(), e.getValue());
                        }
                        FormBody fbody = formBuilder.build();
                        requestBuilder.post(fbody);
                    } else if (requestBody != null) {
                        // A raw body is sent alone only when there are no fields; otherwise fields
                        // and body are combined into one multipart form.
                        if (params2.isEmpty()) {
                            requestBuilder.post(requestBody);
                        } else {
                            // params and request body together go as multipart form
                            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                            Set<Map.Entry<String, String>> entrySet = params2.entrySet();
                            for (Map.Entry<String, String> e : entrySet) {
                                multipartBuilder.addFormDataPart(e.getKey(), e.getValue());
                            }
                            multipartBuilder.addPart(requestBody);
                            MultipartBody mbody = multipartBuilder.build();
                            requestBuilder.post(mbody);
                        }
                    } else if (uploadFile != null && uploadFieldName != null) {
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        Set<Map.Entry<String, String>> entrySet = params2.entrySet();
                        for (Map.Entry<String, String> e : entrySet) {
                            multipartBuilder.addFormDataPart(e.getKey(), e.getValue());
                        }

                        RequestBody formData = RequestBody.create(OCTET_STREAM_TYPE, uploadFile);
                        multipartBuilder.addFormDataPart(uploadFieldName, uploadFile.getName(), formData);
                        MultipartBody mbody = multipartBuilder.build();
                        requestBuilder.post(mbody);
                    }
                }
            }
            request.request = requestBuilder.build();

            // Without an explicit processor the body is read as a string.
            if (responseProcessor == null) {
                request.responseProcessor = new StringResponseHandler();
            } else {
                request.responseProcessor = responseProcessor;
            }
            return request;
        }

        /**
         * Builds and runs synchronously on the calling thread, so it must not run on the main
         * thread.
         */
        public HttpResult execute3() {
            return build2().execute2();
        }

        public RequestBuilder setUploadFile(String fieldName, File file) {
            // Clears any raw body so that build2 takes the file upload branch.
            this.requestBody = null;
            this.uploadFieldName = fieldName;
            this.uploadFile = file;
            return this;
        }

        public RequestBuilder addFormParams(Map<String, String> params) {
            this.formParams.putAll(params);
            return this;
        }

        /**
         * Replaces the request's header set (User-Agent included); addHeader values still apply
         * on top.
         */
        public RequestBuilder headers(Map<String, String> headers) {
            // The map is kept by reference, so later changes to it before build2 still take
            // effect.
            this.headers = headers;
            return this;
        }

        public RequestBuilder useStringResponse() {
            this.responseProcessor = new StringResponseHandler();
            return this;
        }

        public RequestBuilder setResponseProcessor(ResponseProcessor processor) {
            this.responseProcessor = processor;
            return this;
        }
    }

    private static final MediaType JSON_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_TYPE
            = MediaType.parse("application/octet-stream");
    private static final MediaType PLAIN_TEXT
            = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Read only when a client is first built; later changes do not affect clients already built or
     * cached.
     */
    public int connectTimeoutMs = 30 * 1000;
    public int readTimeoutMs = 60 * 1000;
    public int writeTimeoutMs = 60 * 1000;

    private HashMap<String, OkHttpClient> clientsByKey;
    private OkHttpClient defaultClient;

    /**
     * Package-private, so only code in this package creates factories.
     */
    HttpRequestFactory() {
        clientsByKey = new HashMap<>();
    }

    public RequestBuilder newGet(Uri uri) {
        return newGet(uri, buildDefaultClient());
    }

    public RequestBuilder newGet(Uri uri, OkHttpClient client) {
        String url = uri.toString();
        Request.Builder builder = new Request.Builder().url(url);
        return new RequestBuilder(uri, HttpMethod.GET, builder, client);
    }

    public RequestBuilder newGet(String url) {
        return newGet(url, buildDefaultClient());
    }

    public RequestBuilder newGet(String url, OkHttpClient client) {
        Uri uri = Uri.parse(url);
        return newGet(uri, client);
    }


    public RequestBuilder newPost(Uri uri, OkHttpClient client) {

        String url = uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getEncodedPath();
        Request.Builder builder = new Request.Builder().url(url);

        return new RequestBuilder(uri, HttpMethod.POST, builder, client);
    }

    public RequestBuilder newPost(String url) {
        return newPost(url, buildDefaultClient());
    }

    public RequestBuilder newPost(String url, OkHttpClient client) {
        Uri uri = Uri.parse(url);
        return newPost(uri, client);
    }


    /**
     * The cache key is the username length, then username and password. Derived clients come from the
     * default client via newBuilder, so they share its connection pool and dispatcher.
     */
    public OkHttpClient clientFor(String username, String password) {
        // The length prefix keeps pairs apart, for example "a"/"bc" gives "1:abc" and "ab"/"c"
        // gives "2:abc"; a null username counts as "null", length 4.
        String key = String.valueOf(username).length() + ":" + username + password;
        OkHttpClient client = clientsByKey.get(key);
        if (client != null) {
            return client;
        }

        // The default client is built first if needed, so the derived client starts from its
        // settings.
        OkHttpClient defaultClient = buildDefaultClient();
        Credentials credentials = new Credentials(username, password);
        BasicAuthenticator authenticator = new BasicAuthenticator(credentials);

        OkHttpClient.Builder builder = defaultClient.newBuilder();
        builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);
        builder.authenticator(authenticator);

        HttpClientConfigurer.configure(builder);

        client = builder.build();
        clientsByKey.put(key, client);
        return client;
    }

    public OkHttpClient buildDefaultClient() {
        // Built once and then reused; later timeout changes are ignored by this client.
        if (defaultClient != null) {
            return defaultClient;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

        HttpClientConfigurer.configure(builder);

        defaultClient = builder.build();
        return defaultClient;
    }

    public OkHttpClient currentClient() {
        // Uses the setup policy's client secret as username and its refresh token as password, so
        // the cached client changes when those values change.
        String sUser = App.getInstance().getSetupPolicy().getClientSecret();
        String sPass = App.getInstance().getSetupPolicy().getRefreshToken();
        return clientFor(sUser, sPass);
    }

    // authenticated GET/POST
    public RequestBuilder newAuthGet(Uri uri) {
        // Common parameters are appended before the builder is made; for POST they then leave the
        // URL and join the body.
        uri = App.getInstance().getSubscriptionPolicy().appendCommonParams(uri);
        return newGet(uri, currentClient());
    }

    public RequestBuilder newAuthGet(String url) {
        Uri uri = Uri.parse(url);
        return newAuthGet(uri);
    }

    public RequestBuilder newAuthPost(Uri uri) {
        uri = App.getInstance().getSubscriptionPolicy().appendCommonParams(uri);
        return newPost(uri, currentClient());
    }

    public RequestBuilder newAuthPost(String url) {
        Uri uri = Uri.parse(url);
        return newAuthPost(uri);
    }
}
