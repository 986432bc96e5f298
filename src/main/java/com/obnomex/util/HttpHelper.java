/*
 * Static helpers that run authenticated GET and POST requests, including header and file-upload
 * variants, through the app's cache store and wrap each outcome in a Result. Each request method
 * builds a request via App.getInstance().getCacheStore(), calls execute3(), copies the successful
 * flag, then fills either the body or the error depending on isOk(). Shared media type constants
 * describe request bodies, and createHttpClient builds an OkHttp client from the static timeout
 * fields plus HttpClientConfigurer. countPriorResponses measures the length of a response chain.
 */
package com.obnomex.util;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import network.HttpClientConfigurer;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpHelper{

    public static final MediaType MEDIATYPE_JSON;
    public static final MediaType MEDIATYPE_BINARY;
    public static final MediaType MEDIATYPE_TEXT;

    static{
        MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        MEDIATYPE_BINARY = MediaType.parse("application/octet-stream");
        MEDIATYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
    }

    /**
     * Execution result with retrieved content.
     */
    public static class Result<T>{
        /**
         * success starts true and every request method overwrites it; on the isOk() path value
         * gets the body, otherwise error is set, so only one of the two is filled.
         */
        protected boolean success = true; // as default
        protected T value; // value to parse
        protected Throwable error; // exception details if execution failed

        public boolean isSuccess(){
            return success;
        }

        public T getValue(){
            return value;
        }

        public Throwable getError(){
            return error;
        }
    }

    private static OkHttpClient httpClient = null;

    /**
     * Runs an authenticated GET; anything thrown while building or executing the request
     * propagates, since nothing here catches it.
     */
    public static Result<String> getString(String url) throws Exception{

        Result<String> res = new Result<String>();

        // execute request
        HttpResult execRes = App.getInstance().getCacheStore().newAuthGet(url).execute3();

        // report success
        res.success = execRes.isSuccessful();
        // The branch uses isOk() while success above came from isSuccessful(); the two checks are
        // made independently.
        if (execRes.isOk()){
            // new http status code and last modified
            int newStatusCode = execRes.getCode();
            Date newLastModified = execRes.getHeaders().getDate("Last-Modified");

            res.value = execRes.getBody();
        } else { // report failure
            res.error = execRes.getError();
        }

        return res;
    }

    public static Result<String> postString(String url) throws Exception{

        Result<String> res = new Result<String>();

        // execute request
        HttpResult execRes = App.getInstance().getCacheStore().newAuthPost(url).execute3();

        // report success
        res.success = execRes.isSuccessful();
        if (execRes.isOk()){
            // new http status code and last modified
            int newStatusCode = execRes.getCode();
            Date newLastModified = execRes.getHeaders().getDate("Last-Modified");

            res.value = execRes.getBody();
        } else { // report failure
            res.error = execRes.getError();
        }

        return res;
    }

    /**
     * Same flow as postString, with the given header map added to the request before it runs.
     */
    public static Result<String> postStringWithHeaders(String url, HashMap<String,String> headers) throws Exception{

        Result<String> res = new Result<String>();

        // execute request
        HttpResult execRes = App.getInstance().getCacheStore().newAuthPost(url).headers(headers).execute3();

        // report success
        res.success = execRes.isSuccessful();
        if (execRes.isOk()){
            // new http status code and last modified
            int newStatusCode = execRes.getCode();
            Date newLastModified = execRes.getHeaders().getDate("Last-Modified");

            res.value = execRes.getBody();
        } else {
            // report failure
            res.error = execRes.getError();
        }

        return res;
    }

    /**
     * Posts imgFile under the key imgKey together with the headers; the response body comes back
     * as a string.
     */
    public static Result<String> uploadFile(String url, HashMap<String,String> headers, String imgKey, File imgFile) throws Exception{

        Result<String> res = new Result<String>();

        // execute request
        HttpResult execRes = App.getInstance().getCacheStore().newAuthPost(url).headers(headers).setUploadFile(imgKey, imgFile).execute3();

        // report success
        res.success = execRes.isSuccessful();
        if (execRes.isOk()){
            // new http status code and last modified
            int newStatusCode = execRes.getCode();
            Date newLastModified = execRes.getHeaders().getDate("Last-Modified");

            res.value = execRes.getBody();
        } else { // report failure
            res.error = execRes.getError();
        }

        return res;
    }

    private static HashMap<Date,Response> httpResponseCache = new HashMap<Date,Response>();
    private static HashMap<Date,String> httpDataCache = new HashMap<Date,String>();

    /**
     * Timeouts in milliseconds read by createHttpClient when it builds a client: 30000 is 30
     * seconds to connect, 60000 is 60 seconds for each read or write.
     */
    public static int connectTimeoutMs = 30000;
    public static int readTimeoutMs = 60000;
    public static int writeTimeoutMs = 60000;

    /**
     * Returns httpClient when set; otherwise builds a client from the current timeout fields, so
     * changes to them affect clients built afterwards. HttpClientConfigurer receives the builder
     * after the timeouts are applied.
     */
    public static OkHttpClient createHttpClient(){
        if (httpClient != null){
            return httpClient;
        }

        OkHttpClient.Builder b = new OkHttpClient().newBuilder();

        // configure timeouts
        b.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        b.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        b.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

        // apply further client configuration
        HttpClientConfigurer.configure(b);

        return b.build();
    }

    /**
     * Counts r itself plus every response reachable through priorResponse(): a direct response
     * gives 1, one reached after a single redirect gives 2. r must not be null.
     */
    public static int countPriorResponses(Response r){
        int count = 1;
        while ((r = r.priorResponse()) != null){
            count++;
        }
        return count;
    }
}
