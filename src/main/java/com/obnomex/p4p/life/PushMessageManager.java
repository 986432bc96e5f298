/*
 * Keeps a process-wide queue of retryable server requests, such as the push-open confirmations
 * built here, and loads or saves notification channel switches. processPushOpen turns a launch
 * intent's trackId into a PushConfirmRequest and hands it to addToQueue, which throttles flushes
 * on the shared executor. Each QueueFlushTask takes the whole queue, runs ready requests as
 * QueuedRequestTask and puts back the rest. A failed send goes back to the queue only while
 * shouldRetry allows. SwitchState pairs one GET or POST against the channels endpoint with the
 * completion event that reports it, and passes the outcome to weakly held callbacks.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;

import app.notifications.NotificationHelper;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory.HttpRequest;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.util.GmtDateFormat;

import app.push.SwitchesLoadCallback;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager implements EventListener {
    
    /**
     * Drains the queue in one pass. Taking the deque through getQueue(true) swaps in a fresh one
     * under the lock, so requests re-added during the loop land in the new deque and wait for a
     * later flush instead of being polled again here.
     */
    protected class QueueFlushTask implements Runnable {
        @Override
        public void run() {
            try {
                Deque<RetryableRequest> Q = getQueue(true);
                RetryableRequest R = Q.isEmpty() ? null : Q.pollFirst();
                while(R != null) {
                    // A request that is not ready goes back through addToQueue, which schedules
                    // another throttled flush, so it is polled about every two seconds until it is
                    // ready.
                    if(R.isReady()) {
                        QueuedRequestTask t = new QueuedRequestTask(R);
                        mExecutor.execute(t);
                    } else {
                        addToQueue(R);
                    }
                    R = Q.isEmpty() ? null : Q.pollFirst();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Runs one send off the flush thread; a false result is re-queued only while shouldRetry still
     * allows it, and exceptions are printed and dropped.
     */
    protected class QueuedRequestTask implements Runnable {

        RetryableRequest R;
        
        QueuedRequestTask(RetryableRequest r) {
            R = r;
        }
        
        @Override
        public void run() {
            try {
				boolean confirmOk = R.sendConfirmation();
                if(!confirmOk && R.shouldRetry())
                    addToQueue(R);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Holds one switch load or save round trip. Requests run asynchronously and report through the
     * P4PHttp_asyncReqDone event, which uiEvent matches to the pending request by identity. The
     * parsed body becomes mServerResponse, which the getters read. Listener and callback are held
     * weakly, so a caller that has been collected gets no result.
     */
    public static class SwitchState implements EventListener {
        
        public static final int ON = 1;
        public static final int OFF = 0;
        public static final int UNDEFINED = -1;
        
        private static final String 
        SWITCH_ID_INAPP = "inapp";
        
        /**
         * uiEvent clears the other request when one finishes, so only the latest stays non-null
         * and commOk reads that one.
         */
        protected volatile HttpRequest  mGetStateRequest, 
                                        mSetStateRequest;
        
        /**
         * Switch values collected by setState_INAPP; saveState sends them as a JSON string in the
         * channels form parameter.
         */
        protected JSONObject mRequestedStateChanges;
        protected JSONObject mServerResponse;

        protected WeakReference<SwitchStateListener> mListener;
        protected WeakReference<SwitchesLoadCallback> mProgressProvider;
        
        /**
         * Created on first use by getCurrentDate.
         */
        protected SimpleDateFormat mSdf = null;
        
        protected SwitchState(SwitchStateListener l, SwitchesLoadCallback pp) {
            mListener = new WeakReference<SwitchStateListener>(l);
            mProgressProvider = new WeakReference<SwitchesLoadCallback>(pp);
            EventPoster.register("P4PHttp_asyncReqDone", this);
            mRequestedStateChanges = new JSONObject();
        }
        
        public String getApplicationId() {
            if(mServerResponse == null)
                return null;
            return mServerResponse.optString("application_id");
        }
        
        public Date getCurrentDate() {
            if(mServerResponse == null)
                return null;
            
            try{
                if(mSdf == null)
                    mSdf = new GmtDateFormat("dd.MM.yyyy"); 

                // A missing currentDate yields an empty string, which fails to parse and returns
                // null.
                return mSdf.parse(mServerResponse.optString("currentDate"));
            } catch(ParseException t) {
                return null;
            }
        }
        
        public boolean commOk() {
            if(mServerResponse == null) //have no response
                return false;
            if(mSetStateRequest != null) { //should be the newer one
                return (mSetStateRequest.getResult() != null && mSetStateRequest.getResult().isOk());
            } else {
                return (mGetStateRequest != null && mGetStateRequest.getResult() != null && mGetStateRequest.getResult().isOk());
            }
        }
        
        /**
         * Returns whether the communication succeeded and the "status" property
         * of the response is "OK".
         */
        public boolean statusOk() {
            if(!commOk())
                return false;
            // A missing status counts as "error", so only an explicit OK passes.
            return mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
        }
        
        public String getErrorMsg() {
            if(mServerResponse == null)
                return null;
            return mServerResponse.optString("error", null);
        }
        
        public int getState_INAPP() {
            if(mServerResponse == null)
                return UNDEFINED;
            // Also returns UNDEFINED (-1) when the inapp key is absent or not convertible to a
            // number.
            return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
        }
        
        /**
         * Only records the wanted value as ON (1) or OFF (0); nothing is sent until saveState, and
         * returning this allows chaining.
         */
        public SwitchState setState_INAPP(boolean enable) {
            try {
                mRequestedStateChanges.put(SWITCH_ID_INAPP, enable ? ON : OFF);
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
        
        /**
         * Starts a GET of /channels for this device's udid; the result arrives later through
         * uiEvent.
         */
        public void loadCurrentState() {
            final String udid = App.getInstance().getSubscriptionPolicy().getUdid(),
                    currStateUrl = PushMessageManager.get().getApiBaseUrl() + "/channels?udid=" + udid;
            mGetStateRequest = App.getInstance().getCacheStore().newAuthGet(currStateUrl).build2();
            mGetStateRequest.executeAsync();
        }
        
        /**
         * This replaces the listeners given at construction. The callback hears of the result
         * when the completion event arrives.
         */
        public void saveState(SwitchStateListener l, SwitchesLoadCallback pp) {
            if(l == null || pp == null) {
                throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
            }

            final String udid = App.getInstance().getSubscriptionPolicy().getUdid(),
                    applicationId = App.getInstance().getSetupPolicy().getStoreId(),
                    channels = mRequestedStateChanges.toString(),
                    requestUrl = PushMessageManager.get().getApiBaseUrl() + "/channels";

            HashMap<String, String> params = new HashMap<>();
            params.put("udid", udid);
            params.put("application_id", applicationId);
            // channels holds all changes recorded on this object so far, serialized as one JSON
            // object.
            params.put("channels", channels);
            
            mListener = new WeakReference<SwitchStateListener>(l);
            mProgressProvider = new WeakReference<SwitchesLoadCallback>(pp);
            mSetStateRequest = App.getInstance().getCacheStore().newAuthPost(requestUrl).addFormParams(params).build2();
            mSetStateRequest.executeAsync();
        }
        
        /**
         * Tells the progress callback first, then the listener; each is skipped if it has been
         * collected.
         */
        protected void requestFailed() {
            SwitchesLoadCallback pp = mProgressProvider.get();
            if (pp != null)
                pp.onSwitchesFailed();
            SwitchStateListener l = mListener.get();
            if(l != null) {
                l.onRequestFinished(this);
            }
        }
        
        protected void requestSuccess() {
            SwitchesLoadCallback pp = mProgressProvider.get();
            if (pp != null)
                pp.onSwitchesLoaded();
            SwitchStateListener l = mListener.get();
            if(l != null) {
                l.onRequestFinished(this);
            }
        }
        
        @Override
        public boolean uiEvent(String className, Object data) {
            // Both weak references must still resolve; otherwise the event is ignored, state stays
            // unchanged and false is returned.
            final boolean listeners = mListener.get() != null && mProgressProvider.get() != null;
            if(listeners && data == mGetStateRequest) {
                // Clearing the save request makes commOk judge this GET result.
                mSetStateRequest = null;
                
                HttpResult res = mGetStateRequest.getResult();
                
                if(res.isOk()) {
                    try {
                        // A body that is not a JSON object throws and falls through to
                        // requestFailed; an exception from a callback inside requestSuccess does
                        // the same, so requestFailed then runs after it.
                        mServerResponse = new JSONObject(res.getBody());
                        requestSuccess();
                        return listeners;
                    } catch(Throwable t) { }
                }
                requestFailed();
            } else if(listeners && data == mSetStateRequest) {
                // Mirror of the GET branch: clearing the GET makes commOk judge this POST result.
                mGetStateRequest = null;

                HttpResult res = mSetStateRequest.getResult();
                
                if(res.isOk()) {
                    try {
                        mServerResponse = new JSONObject(res.getBody());
                        requestSuccess();
                        return listeners;
                    } catch(Throwable t) {}
                }
                requestFailed();
            }
            return listeners;
        }
    }
    
    /**
     * Created lazily by get(); the constructor registers for evAppInitDone, so the first get()
     * call also subscribes to that event.
     */
    private static PushMessageManager mSingleton;
    
    /**
     * Minimum spacing in milliseconds between queue flushes, used by addToQueue.
     */
    public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
    
    public interface SwitchStateListener {
        public void onRequestFinished(SwitchState ss);
    }
    
    public static PushMessageManager get() {
        if(mSingleton == null) {
            mSingleton = new PushMessageManager();
        }
        return mSingleton;
    }
    
    /**
     * Time of the last flush, or of the next delayed one; addToQueue may move it into the future
     * to mark a pending flush.
     */
    protected long mLastQueueFlush = 0;
    /**
     * Track ids already queued; a repeat is skipped for the manager's lifetime.
     */
    protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<>();
    /**
     * The latest SwitchState from getSwitchesState; each call replaces it.
     */
    protected SwitchState mCurrSS = null;
    
    protected ScheduledExecutorService mExecutor;
    protected Deque<RetryableRequest> mReqQueue;
    
    protected PushMessageManager() {
        mExecutor = App.getInstance().getThreadPool();
        mReqQueue = new ArrayDeque<>();
        EventPoster.register("evAppInitDone", this);
    }
    
    /**
     * With cleanUp true the current deque is handed out and replaced, giving the caller sole use
     * of it.
     */
    private synchronized Deque<RetryableRequest> getQueue(boolean cleanUp) {
        Deque<RetryableRequest> q = mReqQueue;
        if(cleanUp) {
            mReqQueue = new ArrayDeque<>();
        }
        return q;
    }
    
    protected synchronized void addToQueue(RetryableRequest r) {
        // push adds to the front, so a flush handles the newest request first.
        mReqQueue.push(r);
        // Flushes are throttled. After a flush at 0 ms, a request added at 1500 ms is flushed
        // by a delayed flush scheduled for just after the interval.
        long now = App.getInstance().getCurrentTimeMillis();
        if(now - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
            mLastQueueFlush = now;
            mExecutor.execute(new QueueFlushTask());
        } else if(mLastQueueFlush <= now) {
            mLastQueueFlush += MIN_QUEUE_FLUSH_INTERVAL_MILLIS + 1;
            mExecutor.schedule(new QueueFlushTask(), mLastQueueFlush - now, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Any failure here gives null, which makes PushConfirmRequest.isReady return false.
     */
    public String getApiBaseUrl() {
        try {
            return App.getInstance().getInitState().getDataStore().getP4pLifeApiUrl();
        } catch(Throwable t) {
            return null;
        }
    }

    public String getInAppMessagesConfirmUrl() {
        return getApiBaseUrl()+"/msg/inappmsg/confirm";
    }

    public String getInAppMessagesUrl() {
        return getApiBaseUrl()+"/msg/inappmsg/get";
    }
    
    /**
     * Starts a fresh load; the outcome reaches l and pp through SwitchState.uiEvent.
     */
    public void getSwitchesState(SwitchStateListener l, SwitchesLoadCallback pp) {
        if(l == null || pp == null) {
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        }
        mCurrSS = new SwitchState(l, pp);
        try {
            mCurrSS.loadCurrentState();
        } catch(Throwable t) {
            // If starting the load throws, the listener and the callback are told at once and no
            // state is kept.
            mCurrSS.requestFailed();
            mCurrSS = null;
        }
    }
    
    /**
     * 
     * @param a
     *     The calling activity (not used)
     * @param i
     *     Intent which was used to launch main activity. 
     * @return
     *     true if intent successfully processed (not necessary successfully confirmed to server, but at least added to queue),
     *     false in exceptional cases - NullPointer, not a push message, etc.
     */
    public boolean processPushOpen(Activity a, Intent i) {
        try {
            if(i == null)
                return false;
            if(!i.hasExtra(NotificationHelper.actionExtra))
                return false;
            String actionStr = i.getStringExtra(NotificationHelper.actionExtra);
            if(actionStr == null)
                return false;
            // Malformed JSON throws and gives false; a missing trackId or one seen before still
            // returns true without queueing anything.
            JSONObject jo = new JSONObject(actionStr);
            String trackId = jo.optString("trackId", null);
            if(trackId != null && !mProcessedPushOpenTrackIds.contains(trackId)) {
                mProcessedPushOpenTrackIds.add(trackId);

                addToQueue(new PushConfirmRequest(trackId));
            }
            return true;
        } catch(Throwable t) {
            return false;
        }
    }

    @Override
    public boolean uiEvent(String className, Object data) {
        // Requests that waited for app init get an immediate flush here, outside the addToQueue
        // throttle and without updating mLastQueueFlush.
        if(className.equals("evAppInitDone")) {
            mExecutor.execute(new QueueFlushTask());
            return true;
        }
        
        return false;
    }
}
