/*
 * Describes one error raised by the cloud layer and broadcasts it to listeners. Each static
 * factory builds a CloudError with a numeric type, an error code, a message and an optional cause,
 * sync event or file, then posts it as "evCloudManagerError" through EventPoster. The factories
 * that take an exception use its class name as the error code and its message as the text.
 * typeName turns the numeric types back into labels for toString.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventPoster;

import java.util.List;

public class CloudError {

    private int type;

    private String errCode;

    private String msg;

    /**
     * Per-file errors gathered during a sync; only syncError sets this list, and toString prints
     * it.
     */
    private List<CloudError> subErrors;

    private Throwable cause;

    private CloudSyncEvent syncEvent;

    private CloudFile cloudFile;

    /**
     * The src manager argument is accepted but never stored.
     */
    public CloudError(CloudManager src, int aType, String aErrCode,
                      String aMsg, Throwable excp,
                      CloudSyncEvent aSyncEvent,
                      CloudFile aCloudFile) {

        type = aType;
        errCode = aErrCode;
        msg = aMsg;
        cause = excp;
        syncEvent = aSyncEvent;
        cloudFile = aCloudFile;

    }

    public Throwable getCause() {
        return cause;
    }

    public CloudSyncEvent getSyncEvent() {
        return syncEvent;
    }

    public CloudFile getCloudFile() {
        return cloudFile;
    }

    /**
     * excp must be non-null, because its class name and message are read before posting; initError
     * and saveLocalError need the same.
     */
    public static void fileDownloadError(CloudManager src, CloudFile file, Throwable excp) {
        EventPoster.post("evCloudManagerError", new CloudError(src, 5, excp.getClass().getName(), excp.getMessage(), excp, null, file));
    }

    public static void initError(CloudManager src, Throwable excp) {
        EventPoster.post("evCloudManagerError", new CloudError(src, 1, excp.getClass().getName(), excp.getMessage(), excp, null, null));
    }

    public static void mergeToSsoError(CloudManager src, String errCode, String msg, Throwable excp) {
        EventPoster.post("evCloudManagerError", new CloudError(src, 2, errCode, msg, excp, null, null));
    }

    public static void saveLocalError(CloudManager src, Throwable excp) {
        EventPoster.post("evCloudManagerError", new CloudError(src, 6, excp.getClass().getName(), excp.getMessage(), excp, null, null));
    }

    public static void syncError(CloudManager src, CloudSyncEvent syncEvent, List<CloudError> cloudFileErrors) {
        // A type 3 error carries no cause of its own, so the details live in the sub-error list
        // attached on the next line.
        CloudError cErr = new CloudError(src, 3, "sync error", "check sub errors for details", null, syncEvent, null);
        cErr.subErrors = cloudFileErrors;
        EventPoster.post("evCloudManagerError", cErr);
    }

    @Override
    public String toString() {
        return "CloudError{" +
                "mType=" + typeName(type) +
                ", mMsg='" + msg + '\'' +
                ", mErrCode='" + errCode + '\'' +
                ", mSubErrors=" + subErrors +
                '}';
    }

    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "INIT_ERROR";
            case 2:
                return "MERGE_TO_SSO_ERROR";
            case 3:
                return "SYNC_ERROR";
            case 4:
                return "SYNC_SUB_ERROR";
            case 5:
                return "FILE_DOWNLOAD_ERROR";
            case 6:
                return "SAVE_LOCAL_ERROR";
        }
        // Any code outside 1 to 6, such as 0 or a negative value, falls through to this label.
        return "CloudError-UNKNOWN";
    }

}
