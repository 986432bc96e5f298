package com.obnomex.p4p.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.util.CryptoUtil;

import java.io.File;

/**
 * The app's cloud factory. With the cloud service configured ("PITCService" in the server
 * parameters) it builds syncing managers as CloudManagerFactory does; without it the bookmarks
 * stay on the device in a NoSyncCloudManager.
 */
public class DefaultCloudFactory extends CloudManagerFactory {

    @Override
    public CloudManager createManager(final CloudManager cloudManager) {
        try {
            final String service = App.getInstance().getInitState().getDataStore().getParameters().optString("PITCService", null);
            if (service != null && service.length() > 0) {
                return super.createManager(cloudManager);
            }
            if (cloudManager instanceof NoSyncCloudManager) {
                return cloudManager;
            }
            final AppIdManager.UserId userId = App.getInstance().getUserIdPolicy().getUserId();
            final String id = userId == null ? "local" : (userId.ssoId == null ? userId.appId : userId.ssoId);
            final File dir = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(),
                    "cm" + CryptoUtil.md5Hex(id + App.getInstance().getBuildConfig().getAppKey()));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final CloudManager local = new NoSyncCloudManager(dir, App.getInstance().getBuildConfig().getFileKey());
            local.load();
            return local;
        } catch (Throwable thr) {
            CloudError.initError(null, thr);
            return null;
        }
    }
}
