/*
 * Confirms to the server that the user opened a push message with a given trackId, as a request
 * that PushMessageManager queues and retries. isReady reads the API base URL, store id and udid
 * into fields and checks for a connection and an app session. sendConfirmation then posts those
 * fields, so it must follow a successful isReady. When skipServerRequests is set, both return true
 * without any network use.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tracking.Settings2;

public class PushConfirmRequest extends RetryableRequest {

    /**
     * Only trackId comes from the constructor; the other three are filled by isReady.
     */
    protected String trackId, apiBaseUrl, udid, applicationId;

    public PushConfirmRequest(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public boolean isReady() {
        if (Settings2.getInstance().skipServerRequests())
            return true;
        
        try {
            apiBaseUrl = PushMessageManager.get().getApiBaseUrl();
            applicationId = App.getInstance().getSetupPolicy().getStoreId();
            udid = App.getInstance().getSubscriptionPolicy().getUdid();
            AppSession session = App.getInstance().getInitState();

            return App.getInstance().getNetworkPolicy().hasConnection()
                    && session != null
                    && !TextUtils.isEmpty(apiBaseUrl) && !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(udid);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean sendConfirmation() {
        if (Settings2.getInstance().skipServerRequests())
            return true;
        
        try {
            final HashMap<String, String> params = new HashMap<>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params.put("trackId", trackId);

            final String pushConfUrl = apiBaseUrl + "/msg/pushmsg/confirm";

            HttpResult result = App.getInstance().getCacheStore().newAuthPost(pushConfUrl).addFormParams(params).execute3();
            // The body must be a JSON array whose first object has a status field; any other shape
            // throws and ends in false.
            if (result.isOk() && result.getCode() == 200) {
                String body = result.getBody();

                JSONArray arr = new JSONArray(body);
                JSONObject resp = arr.getJSONObject(0);
                String status = resp.getString("status");

                if (status.equalsIgnoreCase("OK")) {
                    return true;

                } else if (status.equalsIgnoreCase("ERROR")) {
                    // an ERROR status is final as well, so it is not retried
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached on a non-200 reply, an unknown status or an exception; false lets
        // QueuedRequestTask re-queue the request if shouldRetry allows.
        return false;
    }

    /**
     * Equality and hash use only trackId, so two requests for the same push compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || PushConfirmRequest.class != o.getClass())
            return false;

        PushConfirmRequest that = (PushConfirmRequest) o;

        return trackId != null ? trackId.equals(that.trackId) : that.trackId == null;
    }

    @Override
    public int hashCode() {
        return trackId != null ? trackId.hashCode() : 0;
    }
}
