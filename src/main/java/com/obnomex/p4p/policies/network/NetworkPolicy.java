/*
 * Tracks connectivity through the CONNECTIVITY_ACTION broadcast. register and unregister attach
 * this receiver to the App context. Once the active network is in a settled state, onReceive
 * recomputes the network type and posts "evNetworkMonitorStatusUpdate" only when the type differs
 * from the one stored in currentType. The query methods ignore currentType and read the active
 * network from ConnectivityManager on each call. isProperForDownload adds the download policy's
 * mobile-data setting to that check.
 */
package com.obnomex.p4p.policies.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

public class NetworkPolicy extends BroadcastReceiver {

    /**
     * The last type that onReceive reported; it starts as NONE, so the first connected broadcast
     * posts an update.
     */
    protected NetworkType currentType = NetworkType.NONE;

    public enum NetworkType{
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,
        OTHER
    }

    private IntentFilter buildIntentFilter()
    {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * A null or disconnected NetworkInfo maps to NONE, and any type constant not listed below maps
     * to OTHER.
     */
    private NetworkType getNetworkType(NetworkInfo connInfo){
        if (connInfo == null || !connInfo.isConnected()){
            return NetworkType.NONE;
        }else{
            if (connInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                return NetworkType.ETHERNET;
            }else if (connInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return NetworkType.WIFI;
            }else if (connInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH){
                return NetworkType.BLUETOOTH;
            }else if (connInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            }else{
                return NetworkType.OTHER;
            }

        }
    }

    /**
     * OTHER has no case and falls through to the final return; for every constant the result
     * equals the enum name.
     */
    public static String typeName(NetworkType inType){
        switch (inType){
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
        }
        return "OTHER";
    }

    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Queries the system on each call, so the result can differ from the stored currentType.
     */
    public NetworkType getCurrentType(){
        return getNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }

    public boolean hasConnection(){
        return getCurrentType() != NetworkType.NONE;
    }

    public boolean isNetworkAvailable(){
        return getCurrentType() != NetworkType.NONE;
    }

    /**
     * Connected, and over mobile data only when the download policy allows it.
     */
    public boolean isProperForDownload(){
        NetworkType type = getCurrentType();
        // For example, MOBILE with mobile data disallowed gives false, while WIFI gives true
        // whatever that setting is.
        return type != NetworkType.NONE && (type != NetworkType.MOBILE || App.getInstance().getDownloadPolicy().isMobileNetworkAllowed());
    }

    public void unregister(){
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this only after register().
        App.getInstance().unregisterReceiver(this);
    }

    public void register(){
        App.getInstance().registerReceiver(this, buildIntentFilter());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                App.logError("NetworkMonitor", "Invalid broadcast received: " + intent.getAction());
                return;
            }
            // Android sets this extra to true when no network is available at all.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo active = getConnectivityManager().getActiveNetworkInfo();
            // ignore transitional states, wait for a settled one
            if (active != null && (active.isFailover() || active.getState() == NetworkInfo.State.DISCONNECTING
                    || active.getState() == NetworkInfo.State.CONNECTING || active.getState() == NetworkInfo.State.UNKNOWN ||
                    active.getState() == NetworkInfo.State.SUSPENDED)) {
                return;
            }

            // For example, a connected WIFI network passes here, and so does an active network in
            // state DISCONNECTED, whose recomputed type is NONE.
            if (active == null || active.isConnected() || active.getState() == NetworkInfo.State.DISCONNECTED || noConnectivity) {
                // This local shadows the field, while this.currentType holds the last value that
                // was posted.
                NetworkType currentType = getCurrentType();
                if (currentType != this.currentType){
                    this.currentType = currentType;
                    App.logInfo("NetworkMonitor", "NETWORK_STATUS_UPDATE: " + typeName(currentType));
                    EventPoster.post("evNetworkMonitorStatusUpdate", currentType);
                }else{
                    App.logInfo("NetworkMonitor", "NETWORK_STATUS_UPDATE(NOT REPORTED): " + typeName(currentType));
                }

            }
        }catch (Throwable t){
            // Any failure, including an intent with a null action, is logged and swallowed, so the
            // broadcast cannot crash the app.
            App.logErrorException("NetworkMonitor", "Error handling nm broadcast", t);
            return;
        }
    }
}
