/*
 * Builds the CloudManager for the current user when refreshInstance runs. It reads the service and
 * content base URLs from the app parameters and makes each end with "/". If the old manager's app
 * id and SSO id both match the user, it saves and syncs that manager and returns it. Otherwise it
 * creates a manager in a per-user folder, queues a merge to SSO when the same app id has just
 * gained an SSO id, and starts loading. Any failure posts an init error and returns null.
 */
package com.obnomex.p4p.cloud;

import app.brivetor.AppConfig;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.util.CryptoUtil;

import java.io.File;

public class CloudManagerFactory {

    public CloudManager createManager(final CloudManager cloudManager) {
        try {
            final AppConfig config = App.getInstance().getInitState().getDataStore();
            final AppIdManager.UserId userId = App.getInstance().getUserIdPolicy().getUserId();

            // If the service parameter is missing, optString returns null and endsWith throws, so
            // the catch posts an init error and returns null.
            String baseUrl = config.getParameters().optString("PITCService", null);
            if(!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }

            String storagePrefix = config.getParameters().optString("PITCContentUrl");
            if(!storagePrefix.endsWith("/")) {
                storagePrefix += "/";
            }

            // Two null SSO ids, or equal non-null ones, count as the same user; a different SSO id
            // falls through to a new manager.
            if (cloudManager != null && cloudManager.getAppId().equals(userId.appId)) {
                if ((userId.ssoId == null) && (cloudManager.getSsoId() == null)) {
                    cloudManager.saveAndSync();
                    return cloudManager;
                } else if ((userId.ssoId != null) && userId.ssoId.equals(cloudManager.getSsoId())) {
                    cloudManager.saveAndSync();
                    return cloudManager;
                }
            }

            final File externalDir = App.getInstance().getFileStoragePolicy().getAppDataDir();
            // The folder name is "cm" plus the MD5 hex of the ssoId (or the appId when there is
            // none) joined with the app key, so each user identity gets its own directory.
            final String cloudManagerPath = "cm" + CryptoUtil.md5Hex((userId.ssoId==null?userId.appId:userId.ssoId) + App.getInstance().getBuildConfig().getAppKey());
            final File cloudManagerFile = new File(externalDir, cloudManagerPath);
            if(!cloudManagerFile.exists()) {
                cloudManagerFile.mkdirs();
            }

            final String storeKey = App.getInstance().getBuildConfig().getFileKey();

            // The app key is passed as the salt, so the same key shapes both the local folder name
            // and the remote folder path.
            final CloudManager newCloudManager = new CloudManager(cloudManagerFile, App.getInstance().getBuildConfig().getAppKey(), storeKey, baseUrl, storagePrefix, userId.appId, userId.ssoId);

            if (cloudManager != null && cloudManager.getAppId().equals(newCloudManager.getAppId())) {
                // A merge is queued only when a manager without an SSO id for this app id is
                // replaced by one that has an SSO id.
                if (((cloudManager.getSsoId() == null)) && newCloudManager.getSsoId() != null) {
                    newCloudManager.scheduleMergeToSso(cloudManager);
                }
            }

            newCloudManager.load();
            return newCloudManager;
        } catch (Throwable thr) {
            CloudError.initError(null, thr);
            return null;
        }

    }
}
