/*
 * Listens for connectivity broadcasts and reports the kind of network as a NetworkType. Building
 * an instance stores the application context in a static field and registers the instance as a
 * receiver. onReceive then posts an "evNetworkMonitorStatusUpdate" event through EventPoster, and
 * getCurrentNetworkType can be called at any time.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

public class NetworkMonitor extends BroadcastReceiver {
    public enum NetworkType { NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER }

    private static Context appContext;
    
    protected NetworkMonitor() {
        appContext = App.getInstance();
        appContext.registerReceiver(this, createConnectivityFilter());
        new MonitorStub();
    }
    
    private IntentFilter createConnectivityFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    
    /**
     * A null or disconnected network maps to NONE, and a connected type not listed here maps to
     * OTHER.
     */
    private NetworkType getNetworkType(NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                return NetworkType.ETHERNET;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return NetworkType.WIFI;
            if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                return NetworkType.BLUETOOTH;
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return NetworkType.MOBILE;
            return NetworkType.OTHER;
        }
        return NetworkType.NONE; 
    }   

    /**
     * Uses the static appContext, which is set only once an instance has been constructed.
     */
    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public NetworkType getCurrentNetworkType() {
        return getNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }
    
    /**
     * {@inheritDoc}
     *
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An event is posted when there is no active network, when the active network is
        // connected, or when the broadcast reports no connectivity; an active network that is not
        // yet connected posts nothing. The type is queried again instead of taken from the
        // broadcast, and any throwable, including one from a null action, is swallowed.
        try {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;
            
            ConnectivityManager manager = getConnectivityManager();
            NetworkInfo currentNetwork = manager.getActiveNetworkInfo();                            
            if (currentNetwork == null || currentNetwork.isConnected() ||
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
               EventPoster.post("evNetworkMonitorStatusUpdate", getCurrentNetworkType());           
        } 
        catch (Throwable t) {}
    }

    class MonitorStub {}
}
